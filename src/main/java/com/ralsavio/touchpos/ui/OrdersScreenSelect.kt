/*
 * Click handler for one order row that stores its summary in the selection state, replacing any
 * earlier selection.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.OrderSummary

/** Marks the given order as selected. */
class OrdersScreenSelect(
    private val summary: OrderSummary,
    private val selected: MutableState<OrderSummary?>,
) : Function0<Unit> {
    override fun invoke() {
            selected.value = summary
    }
}
