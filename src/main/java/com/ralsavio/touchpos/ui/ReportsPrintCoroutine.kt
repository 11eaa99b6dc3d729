/*
 * Prints an X report from the day's summary, drawer amount, driver rows and top rows. It then
 * reports the outcome through two Compose states: a success flag and the message to show.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.DailySummary
import com.ralsavio.touchpos.data.DriverSummaryRow
import com.ralsavio.touchpos.data.ReportRow
import java.util.Date

internal class ReportsPrintCoroutine(
    private val today: Date,
    private val sum: DailySummary,
    private val drawer: Int,
    private val drivers: List<DriverSummaryRow>,
    private val top: List<ReportRow>,
    private val msgOk: MutableState<Boolean>,
    private val msg: MutableState<String>
) {
    suspend fun run() {
        // A null result means the report was printed; otherwise it is the error text.
        val s = reportsScreenPrint(today, sum, drawer, drivers, top, "X REPORT")
        msgOk.value = s == null
        // On success a fixed note says the day stays open; on failure the returned error text is
        // shown unchanged.
        msg.value = s ?: "X report printed \u2014 the day isn't reset."
    }
}
