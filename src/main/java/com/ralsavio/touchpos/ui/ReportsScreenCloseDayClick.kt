/*
 * Closes the business day. It hides the Z confirmation, then in a coroutine calls
 * DayClose.closeDay(true), bumps the refresh counter and shows a result message.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.net.DayClose
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReportsScreenCloseDayClick(
    private val scope: CoroutineScope,
    private val confirmZ: MutableState<Boolean>,
    private val tick: MutableIntState,
    private val msgOk: MutableState<Boolean>,
    private val msg: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        confirmZ.value = false
        scope.launch {
            val s = DayClose.closeDay(true)
            val i = tick.intValue
            tick.intValue = i + 1
            // Success shows only when closeDay returns null. Any returned text is shown as the
            // reason the report was not printed.
            msgOk.value = s == null
            msg.value =
                if (s == null) "Z report printed. Day totals reset."
                else "Day closed and sent to the back office. Not printed: $s"
        }
    }
}
