/*
 * Applies percent of subtotal, rounded to cents, so 12.34 at 10 gives 1.23.
 */
package com.ralsavio.touchpos.ui

internal class PercentDiscountApply(
    private val onApply: (Double) -> Unit,
    private val subtotal: Double,
    private val percent: Int,
) : () -> Unit {
    override fun invoke() { onApply(Math.round(subtotal * percent) / 100.0) }
}
