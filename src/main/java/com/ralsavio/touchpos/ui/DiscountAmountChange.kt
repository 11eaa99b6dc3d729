/*
 * Replaces the shared amount state's text with each new input string.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class DiscountAmountChange(
    private val amount: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(t: String) { amount.value = t }
}
