/*
 * Holds one month's sales totals, split by VAT treatment and by cash or card payment, and derives
 * the month's UK English name from its number.
 */
package com.ralsavio.touchpos.data

import java.text.DateFormatSymbols
import java.util.Locale

data class MonthSummary(
    val month: Int,           // 1-12
    val year: Int,
    val orders: Int,
    val revenue: Double,
    val vat: Double,
    val net: Double,
    val cash: Double,
    val card: Double,
    val zeroRated: Double = 0.0,  // VAT-0% sales
    val exempt: Double = 0.0       // VAT-exempt sales
) {
    val monthName: String get() {
        // Subtracts one because the months array is zero-based, so month 3 reads index 2, "March";
        // a month below 1 throws an index exception.
        return DateFormatSymbols.getInstance(Locale.UK).months[month - 1]
    }
}
