/*
 * Text-field handler that stores each edited value in the shared note state.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class NoteDialogTextChange(private val t: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { t.value = it }
}
