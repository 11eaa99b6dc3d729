/*
 * A no-argument callback that writes its fixed payment method m into the shared method state each
 * time it is invoked.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.PaymentMethod

internal class SelectPaymentMethodAction(private val m: PaymentMethod, private val method: MutableState<PaymentMethod>) : Function0<kotlin.Unit> {
    override fun invoke() {
        method.value = m
    }
}
