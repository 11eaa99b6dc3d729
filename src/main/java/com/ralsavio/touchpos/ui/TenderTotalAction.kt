/*
 * Fills the tendered text with the exact total to two decimals, using Locale.UK for a '.' point;
 * for example, 9.5 becomes "9.50".
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

import java.util.Locale

internal class TenderTotalAction(private val total: Double, private val tenderedDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        tenderedDelegate.value = String.format(Locale.UK, "%.2f", total) }
}
