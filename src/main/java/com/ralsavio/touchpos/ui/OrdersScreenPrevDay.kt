/*
 * Click handler that moves the shown day back by one through ordersScreenShift, which also
 * receives the selection state.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.OrderSummary
import java.util.Date

/** Moves the orders list one day back. */
class OrdersScreenPrevDay(
    private val day: MutableState<Date>,
    private val selected: MutableState<OrderSummary?>,
) : Function0<Unit> {
    override fun invoke() {
            ordersScreenShift(day, selected, -1)
    }
}
