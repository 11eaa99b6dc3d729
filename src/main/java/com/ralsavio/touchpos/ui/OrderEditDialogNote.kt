/*
 * Forwards each edited note string into the dialog's note state, replacing the previous text.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

/** Stores the edited note text. */
class OrderEditDialogNote(private val noteState: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        noteState.value = it
    }
}
