package com.ralsavio.touchpos.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

/**
 * Suspends, so cancelling the caller during the 350 ms wait skips the scroll.
 */
@OptIn(ExperimentalFoundationApi::class)
internal suspend fun bringFieldIntoView(requester: BringIntoViewRequester) {
    // short delay before scrolling the field into view
    delay(350)
    requester.bringIntoView()
}
