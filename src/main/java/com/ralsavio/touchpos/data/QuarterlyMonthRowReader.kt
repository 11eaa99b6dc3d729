/*
 * Adds one order row at a time into shared counters for order count, revenue, VAT, and cash and
 * card totals. The caller reads the refs after the cursor is done.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor
import kotlin.jvm.internal.Ref

internal class QuarterlyMonthRowReader(
    private val orders: Ref.IntRef,
    private val revenue: Ref.DoubleRef,
    private val settings: AppSettings,
    private val vat: Ref.DoubleRef,
    private val cash: Ref.DoubleRef,
    private val card: Ref.DoubleRef,
) : (Cursor) -> Unit {
    override fun invoke(it: Cursor) {
        val total = it.getDouble(0)
        val rate = it.getDouble(2)
        val rowVat = it.getDouble(5)
        orders.element++
        revenue.element += total
        if (settings.vatEnabled) {
            // A negative stored VAT counts as missing, while zero counts as a real stored amount.
            if (rowVat >= 0) {
                vat.element += rowVat
            } else {
                // No stored VAT: derive it from the total adjusted by columns 4 and 3
                val taxable = it.getDouble(4) + total - it.getDouble(3)
                // Inclusive pricing extracts VAT from the sum, so 120 at rate 0.2 gives 20;
                // exclusive pricing adds it on top, giving 24.
                vat.element += if (settings.vatInclusive) taxable * rate / (1 + rate) else taxable * rate
            }
        }
        // Other payment methods still count toward orders and revenue but toward neither cash nor
        // card.
        when (PaymentMethod.of(it.getInt(1))) {
            PaymentMethod.CASH -> cash.element += total
            PaymentMethod.CARD -> card.element += total
            else -> {}
        }
    }
}
