package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

/**
 * Other characters are kept; text that fails to parse saves as zero charge.
 */
internal class OptionPriceInput(
    private val optPrice: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        // Accept a comma as decimal separator
        optPrice.value = it.replace(",", ".")
    }
}
