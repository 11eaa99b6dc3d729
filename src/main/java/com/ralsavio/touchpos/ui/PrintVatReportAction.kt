/*
 * Prints the quarterly VAT report in the background and reports the outcome.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ralsavio.touchpos.data.AppSettings
import com.ralsavio.touchpos.data.QuarterlyReport
import com.ralsavio.touchpos.print.PrintService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PrintVatReportAction(
    private val scope: CoroutineScope,
    private val report: QuarterlyReport,
    private val settings: State<AppSettings>,
    private val msgOk: MutableState<Boolean>,
    private val msg: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // printVatReport gets the current settings, read when the coroutine runs rather than
            // when the action was built.
            val err = PrintService.printVatReport(report, settings.getVatReportSettings())
            // A null result from printVatReport counts as success: msgOk becomes true and a fixed
            // message is shown, otherwise the returned error text becomes the message.
            setVatReportMsgOk(msgOk, err == null)
            msg.setVatReportMsg(if (err == null) "VAT report printed." else err)
        }
    }
}
