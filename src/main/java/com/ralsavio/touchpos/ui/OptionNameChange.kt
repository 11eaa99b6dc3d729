/*
 * Copies each edited name into the name state as typed, without trimming.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class OptionNameChange(
    private val name: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        name.value = it
    }
}
