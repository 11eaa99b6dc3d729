/*
 * Handles the confirmed delete of the selected order: it removes the order remotely and locally,
 * clears the selection, bumps the refresh counter and closes the dialog.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.OrderSummary
import com.ralsavio.touchpos.net.SyncService

internal class OrdersScreenDeleteConfirmClick(
    private val sel: OrderSummary,
    private val selected: MutableState<OrderSummary?>,
    private val tick: MutableIntState,
    private val confirmDelete: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        SyncService.deleteOrder(sel.id, sel.createdAt)
        Db.shared.deleteOrder(sel.id)
        selected.value = null
        // Incrementing the counter notifies composables that read tick, so they recompose.
        val i = tick.intValue
        tick.intValue = i + 1
        confirmDelete.value = false
    }
}
