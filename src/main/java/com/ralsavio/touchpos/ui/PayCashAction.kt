/*
 * Reports a cash payment through onPaid.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

import com.ralsavio.touchpos.data.PaymentMethod

internal class PayCashAction(private val onPaid: (Double, PaymentMethod) -> Unit, private val total: Double, private val parsedTendered: Double, private val tenderedDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // Empty tendered text counts as paying exactly the total; otherwise the parsedTendered
        // value captured at construction is passed.
        onPaid(if (tenderedDelegate.value.isEmpty()) total else parsedTendered, PaymentMethod.CASH) }
}
