/*
 * Reports the captured total as a card payment through onPaid, without any SumUp charge.
 */
package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.data.PaymentMethod

internal class PayByCardAction(private val onPaid: (Double, PaymentMethod) -> Unit, private val total: Double) : () -> Unit {
    override fun invoke() {
        onPaid(total, PaymentMethod.CARD) }
}
