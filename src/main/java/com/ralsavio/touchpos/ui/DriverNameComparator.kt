package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.data.OrderSummary

class DriverNameComparator<T> : Comparator<T> {
    /**
     * Elements must be OrderSummary or the cast throws. Null names sort first.
     */
    override fun compare(o: T, o2: T) = compareValues((o as OrderSummary).driverName, (o2 as OrderSummary).driverName)
}
