/*
 * Sends the order to the kitchen, prints its kitchen ticket, and leaves the screen.
 */
package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.print.PrintService

import kotlinx.coroutines.launch

internal class SendToKitchenAction(private val state: OrderState, private val onExit: () -> Unit) : () -> Unit {
    override fun invoke() {
        val order = state.sendToKitchen()
        // The print job is launched in App.scope, so onExit runs without waiting for it; a
        // non-null result goes to App.notify.
        App.scope.launch { val s = PrintService.printKitchen(order, App.settings.value); if (s != null) App.notify(s) }
        onExit()
    }
}
