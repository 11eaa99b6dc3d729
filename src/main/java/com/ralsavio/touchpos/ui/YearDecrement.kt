/*
 * Lowers the held year by one through setVatReportYear.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

class YearDecrement(private val year: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        setVatReportYear(year, vatReportYear(year) - 1)
    }
}
