/*
 * Moves the held month back by one on a clone; January steps to December of the previous year.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import java.util.Calendar

class MonthBack(private val month: MutableState<Calendar>) : () -> Unit {
    override fun invoke() {
        // Cloning before add leaves the Calendar read from state unchanged.
        val c = readStateCalendar(month).clone() as Calendar
        c.add(Calendar.MONTH, -1)
        month.setVatReturnMonth(c)
    }
}
