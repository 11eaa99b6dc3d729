package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.data.OrderSummary

class DriverNameComparator : Comparator<OrderSummary> {
    /**
     * Orders by driver name; orders with no driver (an empty name) come first.
     */
    override fun compare(o: OrderSummary, o2: OrderSummary) = compareValues(o.driverName, o2.driverName)
}
