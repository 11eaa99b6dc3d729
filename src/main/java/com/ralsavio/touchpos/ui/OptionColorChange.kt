/*
 * Writes each color string passed in into the color state unchanged.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class OptionColorChange(
    private val color: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        color.value = it
    }
}
