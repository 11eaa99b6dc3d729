/*
 * Sets the selected quarter to the fixed q this instance was built with.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

class QuarterSelection(private val q: Int, private val quarter: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        setVatReportQuarter(quarter, q)
    }
}
