/*
 * Works as a no-argument callback that sets the shared confirmDelete flag to false.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class ConfirmDeleteCancelAction(
    private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = false
    }
}
