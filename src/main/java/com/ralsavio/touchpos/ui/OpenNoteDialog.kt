/*
 * Callable that switches the shared dialog state to the "note" value.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class OpenNoteDialog(
    private val dialog: MutableState<String>,
) : () -> Unit {
    override fun invoke() { dialog.value = "note" }
}
