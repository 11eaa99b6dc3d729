/*
 * On invocation, saves the state's text with leading and trailing whitespace removed.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class TextDialogSaveTrimmed(
    private val onSave: (String) -> Unit,
    private val text: MutableState<String>
) : Function0<Unit> {
    /**
     * Reads the state when called, so the latest edits are saved.
     */
    override fun invoke() = onSave.invoke(
        text.value.trim()
    )
}
