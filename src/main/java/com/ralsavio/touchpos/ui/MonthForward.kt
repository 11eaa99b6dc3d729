/*
 * Moves the held month forward by one on a clone; December steps to January of the next year.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import java.util.Calendar

class MonthForward(private val month: MutableState<Calendar>) : () -> Unit {
    override fun invoke() {
        val c = readStateCalendar(month).clone() as Calendar
        c.add(Calendar.MONTH, 1)
        month.setVatReturnMonth(c)
    }
}
