package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.data.OrderSummary

/** Maps a list index to the key of the item at that index. */
class OrdersItemsKey(
    private val key: Function1<OrderSummary, Any>,
    private val items: List<OrderSummary>,
) : Function1<Int, Any> {
    /**
     * i must be a valid index into items, or the lookup throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
