/*
 * Click handler that empties the shared note text.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class NoteDialogClear(private val t: MutableState<String>) : () -> Unit {
    override fun invoke() { t.value = "" }
}
