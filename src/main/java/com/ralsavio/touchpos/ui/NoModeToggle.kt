/*
 * Flips noMode and resets freeMode; with FreeModeToggle, this leaves at most one mode on after any
 * toggle.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class NoModeToggle(
    private val noMode: MutableState<Boolean>,
    private val freeMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        noMode.value = !noMode.value
        // NO clears the FREE toggle too
        freeMode.value = false
    }
}
