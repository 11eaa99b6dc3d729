/*
 * Save handler that passes the note, with surrounding whitespace trimmed, to the callback.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class NoteDialogSave(private val onSave: (String) -> Unit, private val t: MutableState<String>) : () -> Unit {
    override fun invoke() = onSave(t.value.trim())
}
