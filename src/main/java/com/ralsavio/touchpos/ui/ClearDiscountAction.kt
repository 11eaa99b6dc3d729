/*
 * Callable that sets the shared order state's discount to 0.0.
 */
package com.ralsavio.touchpos.ui

internal class ClearDiscountAction(
    private val st: OrderState,
) : () -> Unit {
    override fun invoke() { st.discount = 0.0 }
}
