/*
 * Opens the order editor by putting the full order into the editing state.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Order

internal class OrdersScreenEditClick(private val full: Order, private val editing: MutableState<Order?>) : () -> Unit {
    override fun invoke() {
        editing.value = full
    }
}
