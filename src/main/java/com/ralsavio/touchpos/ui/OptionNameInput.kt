/*
 * Copies typed option name text into state; trimming happens only on save.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class OptionNameInput(
    private val optName: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        optName.value = it
    }
}
