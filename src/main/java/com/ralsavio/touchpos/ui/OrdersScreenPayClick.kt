/*
 * Opens the payment flow by putting the full order into the paying state holder.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Order

internal class OrdersScreenPayClick(private val full: Order, private val paying: MutableState<Order?>) : () -> Unit {
    override fun invoke() {
        paying.value = full
    }
}
