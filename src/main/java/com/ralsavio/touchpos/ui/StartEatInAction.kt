/*
 * Invoking it passes OrderType.EAT_IN to the supplied onStart callback, starting an eat-in order.
 */
package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.data.OrderType

private class StartEatInAction(private val onStart: (OrderType) -> Unit) : () -> Unit {
    override fun invoke() = onStart(OrderType.EAT_IN)
}
