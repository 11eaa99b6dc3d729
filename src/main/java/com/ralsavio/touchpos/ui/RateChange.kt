/*
 * Forwards each edited flat rate text to rate through setVatReturnRate.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

class RateChange(private val rate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        rate.setVatReturnRate(it)
    }
}
