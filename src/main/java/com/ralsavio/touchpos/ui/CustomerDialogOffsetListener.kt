package com.ralsavio.touchpos.ui

import androidx.compose.ui.geometry.Offset

// Ignores the offset it is given.
object CustomerDialogOffsetListener : (Offset) -> Unit {

    /**
     * Shared single instance; calling it has no effect for any offset.
     */
    override fun invoke(offset: Offset) {
        return
    }
}
