/*
 * Draws the row of two filter buttons above the orders list, and both write the same unpaid-only
 * flag. The labels show counts from the caller: the full list size and a precomputed unpaid count,
 * which is not derived from orders here.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralsavio.touchpos.data.OrderSummary

/** Filter buttons switching between all orders and unpaid orders. */
class OrdersScreenPaidFilter(
    private val orders: List<OrderSummary>,
    private val unpaidCount: Int,
    private val unpaidOnly: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(Modifier.padding(bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The active filter is highlighted, blue for all orders and orange for unpaid, and the
            // inactive one is slate.
            SmallButton("ALL (${orders.size})", if (!unpaidOnly.value) C.blue else C.slate, onClick = { unpaidOnly.value = false })
            SmallButton("NOT PAID ($unpaidCount)",
                if (unpaidOnly.value) C.orange else C.slate,
                onClick = { unpaidOnly.value = true })
        }
    }
}
