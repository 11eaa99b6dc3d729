/*
 * Starts a card payment for the order total, either through the SumUp launchers or by reporting it
 * at once as paid by card.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

import com.ralsavio.touchpos.data.PaymentMethod
import com.ralsavio.touchpos.pay.SumUpLaunchers
import com.ralsavio.touchpos.pay.SumUpManager

internal class CardPaymentAction(
    private val sumup: SumUpLaunchers,
    private val total: Double,
    private val currency: String,
    private val onPaid: (Double, PaymentMethod) -> Unit,
    private val cardBusyDelegate: MutableState<Boolean>,
    private val cardErrorDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // In-app SumUp if enabled; otherwise record the card payment directly.
            if (SumUpManager.enabled) {
                // Marks the charge as running and clears any earlier error before the charge call;
                // onPaid is not called on this path.
                cardBusyDelegate.value = true; cardErrorDelegate.value = null
                sumup.charge(total, currency, "Order")
            } else {
                onPaid(total, PaymentMethod.CARD)
            }
    }
}
