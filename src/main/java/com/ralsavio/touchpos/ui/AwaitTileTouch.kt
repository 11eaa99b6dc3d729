package com.ralsavio.touchpos.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Keeps the tile marked as touched from the first down until release or cancellation.
internal suspend fun AwaitPointerEventScope.awaitTileTouch(touching: MutableState<Boolean>) {
    // Also counts a down that another handler already consumed.
    awaitFirstDown(requireUnconsumed = false)
    touching.value = true
    try {
        waitForUpOrCancellation()
    } finally {
        touching.value = false
    }
}
