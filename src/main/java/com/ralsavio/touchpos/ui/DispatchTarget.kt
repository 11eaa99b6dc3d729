/*
 * Wraps the three kinds of delivery the dispatch board can act on: a till order, a web order out
 * with a driver, and a web order waiting in the pool. It gives each a label, a current driver name
 * and whether it can be unassigned.
 */
package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.data.OrderSummary
import com.ralsavio.touchpos.net.ActiveDelivery
import com.ralsavio.touchpos.net.PoolDelivery

// ── Driver Manage + Assign (delivery dispatch) ──────────────────────────────

internal sealed class DispatchTarget {
    data class Pos(val o: OrderSummary) : DispatchTarget()
    data class ActiveOnline(val d: ActiveDelivery) : DispatchTarget()
    data class PoolOnline(val d: PoolDelivery) : DispatchTarget()

    /**
     * A till order with an empty customer name reads "Delivery" after its daily number.
     */
    val label: String get() = when (this) {
        is Pos -> "#${o.dailyNumber} · ${o.customerName.ifEmpty { "Delivery" }}"
        is ActiveOnline -> "#${d.orderNumber} · ${d.customerName}"
        is PoolOnline -> "#${d.orderNumber} · ${d.customerName}"
    }
    val currentDriver: String get() = when (this) {
        is Pos -> o.driverName
        is ActiveOnline -> d.driverName
        is PoolOnline -> ""
    }
    /**
     * Pool orders never have a driver. A till order can be unassigned only while it has one.
     */
    val canUnassign: Boolean get() = when (this) {
        is Pos -> o.driverName.isNotEmpty()
        is ActiveOnline -> true
        is PoolOnline -> false
    }
}
