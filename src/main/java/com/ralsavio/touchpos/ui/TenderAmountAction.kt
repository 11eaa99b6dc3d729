/*
 * Sets the tendered text to the total plus a whole-number amount.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

import java.util.Locale

internal class TenderAmountAction(private val total: Double, private val amount: Int, private val tenderedDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // Locale.UK gives a '.' decimal point, matching the keypad's '.' key; for example, a total
        // of 7.5 with an amount of 5 gives "12.50".
        tenderedDelegate.value = String.format(Locale.UK, "%.2f", (total + amount)) }
}
