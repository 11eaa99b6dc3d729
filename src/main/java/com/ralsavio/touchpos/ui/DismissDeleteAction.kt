/*
 * Closes the delete confirmation by setting its flag to false, without deleting anything.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class DismissDeleteAction(
    private val confirmDelete: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        confirmDelete.value = false
    }
}
