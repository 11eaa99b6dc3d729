/*
 * Invoking it passes OrderType.DELIVERY to the supplied onStart callback, starting a delivery
 * order.
 */
package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.data.OrderType

private class StartDeliveryAction(private val onStart: (OrderType) -> Unit) : () -> Unit {
    override fun invoke() = onStart(OrderType.DELIVERY)
}
