/*
 * Closes the delete confirmation dialog by clearing its flag, without deleting anything.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class OrdersScreenDismissDeleteClick(private val confirmDelete: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = false
    }
}
