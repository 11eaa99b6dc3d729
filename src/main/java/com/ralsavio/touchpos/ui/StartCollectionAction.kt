/*
 * Invoking it passes OrderType.COLLECTION to the supplied onStart callback, starting a collection
 * order.
 */
package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.data.OrderType

private class StartCollectionAction(private val onStart: (OrderType) -> Unit) : () -> Unit {
    override fun invoke() = onStart(OrderType.COLLECTION)
}
