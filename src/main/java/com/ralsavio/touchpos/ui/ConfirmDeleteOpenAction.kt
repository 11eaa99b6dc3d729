/*
 * Works as a no-argument callback that sets the shared confirmDelete flag to true.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class ConfirmDeleteOpenAction(
    private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = true
    }
}
