/*
 * Fills the tendered text with the exact total formatted to two decimals with a '.' point; for
 * example, 4 becomes "4.00".
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

import java.util.Locale

internal class TenderTotalAltAction(private val total: Double, private val tenderedDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        tenderedDelegate.value = String.format(Locale.UK, "%.2f", total) }
}
