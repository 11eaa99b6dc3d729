/*
 * Empties the order's item list and resets its discount to zero in one step.
 */
package com.ralsavio.touchpos.ui

internal class ClearOrderAction(private val state: OrderState) : () -> Unit {
    override fun invoke() {
    state.items.clear(); state.discount = 0.0 }
}
