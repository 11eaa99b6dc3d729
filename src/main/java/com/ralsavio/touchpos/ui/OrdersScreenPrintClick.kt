/*
 * Prints the shown order's receipt in a coroutine and reports the result. A null result from the
 * printer counts as success, and any returned text is shown as the error message.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Order
import com.ralsavio.touchpos.print.PrintService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OrdersScreenPrintClick(
    private val full: Order?,
    private val scope: CoroutineScope,
    private val msgOk: MutableState<Boolean>,
    private val msg: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // With no order loaded, the click does nothing.
        val order = full
        if (order != null) {
            scope.launch {
                val s = PrintService.printReceipt(order, App.settings.value)
                msgOk.value = s == null
                msg.value = s ?: "Receipt printed."
            }
        }
    }
}
