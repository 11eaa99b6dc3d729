/*
 * Sets the shared confirmZ flag to true when invoked as a no-argument callback.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class ConfirmZReset(private val confirmZ: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmZ.value = true
    }
}
