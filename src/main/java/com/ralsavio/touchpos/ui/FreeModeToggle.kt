/*
 * Flips the free flag and clears the no flag, so turning free on leaves no off.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class FreeModeToggle(
    private val freeMode: MutableState<Boolean>,
    private val noMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        freeMode.value = !freeMode.value
        noMode.value = false
    }
}
