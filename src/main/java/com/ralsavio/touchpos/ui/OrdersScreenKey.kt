package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.data.OrderSummary

/** List key of an order: its id. */
object OrdersScreenKey : Function1<OrderSummary, Any> {
    /**
     * Ids must be unique within one list, because Compose rejects duplicate item keys.
     */
    override fun invoke(it: OrderSummary): Any = it.id
}
