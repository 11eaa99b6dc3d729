/*
 * Writes each string it receives into the shared text state, replacing the previous value.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class TextDialogTextChanged(private val text: MutableState<String>) :
    Function1<String, Unit> {
    override fun invoke(it: String) {
        text.value = it
    }
}
