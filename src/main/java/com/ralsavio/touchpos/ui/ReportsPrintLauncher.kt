/*
 * Acts as a no-argument click callback that starts X-report printing in the given coroutine scope
 * and returns at once. The report data is fixed when the launcher is built, and each call runs a
 * new ReportsPrintCoroutine.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.DailySummary
import com.ralsavio.touchpos.data.DriverSummaryRow
import com.ralsavio.touchpos.data.ReportRow
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReportsPrintLauncher(
    private val scope: CoroutineScope,
    private val today: Date,
    private val sum: DailySummary,
    private val drawer: Int,
    private val drivers: List<DriverSummaryRow>,
    private val top: List<ReportRow>,
    private val msgOk: MutableState<Boolean>,
    private val msg: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The print job belongs to scope, so cancelling that scope also cancels a print that is
        // still running.
        scope.launch {
            ReportsPrintCoroutine(today, sum, drawer, drivers, top, msgOk, msg).run()
        }
    }
}
