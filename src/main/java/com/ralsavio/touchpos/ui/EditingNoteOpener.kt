/*
 * Sets the shared editingNote state to true when invoked and never clears it.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class EditingNoteOpener(
    private val editingNote: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { editingNote.value = true }
}
