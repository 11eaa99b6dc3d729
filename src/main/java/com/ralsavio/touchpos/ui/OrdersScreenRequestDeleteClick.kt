/*
 * Raises the flag that shows the delete confirmation; the confirm and dismiss handlers reset it.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class OrdersScreenRequestDeleteClick(private val confirmDelete: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = true
    }
}
