/*
 * Normalises typed VAT text by turning commas into dots and dropping percent signs, so "7,5%"
 * becomes "7.5".
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class VatTextFilter(private val vatText: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        vatText.value = it.replace(",", ".").replace("%", "")
    }
}
