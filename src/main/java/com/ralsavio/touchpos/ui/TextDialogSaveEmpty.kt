/*
 * As a no-argument callback, passes an empty string to onSave.
 */
package com.ralsavio.touchpos.ui

internal class TextDialogSaveEmpty(private val onSave: (String) -> Unit) : Function0<Unit> {
    override fun invoke() = onSave.invoke("")
}
