package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Order
import com.ralsavio.touchpos.data.PaymentMethod
import com.ralsavio.touchpos.print.PrintService
import kotlinx.coroutines.CoroutineScope

/** Opens the cash drawer for cash payments, prints the receipt (reporting any
 *  message) and then the kitchen ticket. */
internal class OrderScreenPrintOrder(private val method: PaymentMethod, private val order: Order, private val forReceipt: Order) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(cs: CoroutineScope) {
        // Settings are read at print time, not captured earlier.
        val fresh = App.settings.value
        if (method == PaymentMethod.CASH) PrintService.openCashDrawer(fresh, order.clerkName)
        // The receipt prints forReceipt and the kitchen ticket prints order, which may differ.
        PrintService.printReceipt(forReceipt, fresh)?.let { App.notify(it) }
        // Runs even when the receipt returned a message.
        PrintService.printKitchen(order, fresh)
    }
}
