/*
 * Increments one order line only after a stock check: st.stockProblem gets the line's menu item id
 * and name.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.ralsavio.touchpos.data.OrderItem

import kotlin.Unit

internal class IncrementItemAction(
    private val st: OrderState,
    private val orderItem: OrderItem,
    private val index: Int,
    private val toastState: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        val sm = st.stockProblem(orderItem.menuItemId, orderItem.name)
        // A non-null message goes to toastState and st.inc is skipped, so the count never rises.
        if (sm != null) {
            var toast by toastState
            toast = sm
        } else {
            st.inc(index)
        }
    }
}
