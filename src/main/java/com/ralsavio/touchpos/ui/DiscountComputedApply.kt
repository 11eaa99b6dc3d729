/*
 * On invoke, passes the amount captured at construction to onApply.
 */
package com.ralsavio.touchpos.ui

internal class DiscountComputedApply(
    private val onApply: (Double) -> Unit,
    private val computed: Double,
) : () -> Unit {
    override fun invoke() = onApply(computed)
}
