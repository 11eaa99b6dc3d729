/*
 * Reports the order as settled with no payment: amount 0.0, method NONE.
 */
package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.data.PaymentMethod

internal class PayNoneAction(private val onPaid: (Double, PaymentMethod) -> Unit) : () -> Unit {
    override fun invoke() {
        onPaid(0.0, PaymentMethod.NONE) }
}
