/*
 * For cash payments it opens the cash drawer first, then prints the receipt and passes any
 * returned error text to App.notify.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.State
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Order
import com.ralsavio.touchpos.data.PaymentMethod
import com.ralsavio.touchpos.data.Staff
import com.ralsavio.touchpos.print.PrintService

internal suspend fun ordersScreenReceiptJob(method: PaymentMethod, forReceipt: Order, staffState: State<Staff?>) {
    val settings = App.settings.value
    if (method == PaymentMethod.CASH) {
        val staff = staffState.value
        // When no staff is set, the name Admin is passed instead.
        val name = staff?.name ?: "Admin"
        PrintService.openCashDrawer(settings, name)
    }
    PrintService.printReceipt(forReceipt, settings)?.let { App.notify(it) }
}
