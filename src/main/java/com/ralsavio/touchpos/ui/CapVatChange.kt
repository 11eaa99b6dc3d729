/*
 * Forwards each edited capital VAT text to capVat through setVatReturnCapVat.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

class CapVatChange(private val capVat: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        capVat.setVatReturnCapVat(it)
    }
}
