/*
 * Holds one day's order totals. Reader is a per-row cursor callback that adds each order into
 * caller-owned Ref holders, which the caller reads once every row has been passed in.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor
import kotlin.jvm.internal.Ref

data class DailySummary(
    val orders: Int,
    val revenue: Double,
    val vat: Double,
    val deliveries: Int,
    val collections: Int,
    val cash: Double,
    val card: Double,
    val cashEatIn: Double = 0.0,
    val cashCollection: Double = 0.0,
    val cashDelivery: Double = 0.0
) {
    /** Tally each order into the running daily totals. */
    internal class Reader(
        private val orders: Ref.IntRef, private val revenue: Ref.DoubleRef, private val settings: AppSettings,
        private val vat: Ref.DoubleRef, private val del: Ref.IntRef, private val col: Ref.IntRef,
        private val cash: Ref.DoubleRef, private val cDel: Ref.DoubleRef, private val cCol: Ref.DoubleRef,
        private val cEat: Ref.DoubleRef, private val card: Ref.DoubleRef
    ) : (Cursor) -> Unit {
        /**
         * Expects column 0 as order type, 1 total, 2 payment method, 3 VAT rate and 6 stored VAT.
         */
        override fun invoke(c: Cursor) {
            val total = c.getDouble(1)
            val vatRate = c.getDouble(3)
            val storedVat = c.getDouble(6)
            orders.element++
            revenue.element += total
            if (settings.vatEnabled) {
                // A negative stored VAT means none was stored, so it is recomputed from the rate.
                if (storedVat >= 0) vat.element += storedVat
                else {
                    val base = total + c.getDouble(5) - c.getDouble(4)
                    // With base 12 and rate 0.2, inclusive gives 12×0.2/1.2 = 2, exclusive gives
                    // 2.4.
                    vat.element += if (settings.vatInclusive) base * vatRate / (1 + vatRate) else base * vatRate
                }
            }
            // Types other than delivery and collection add to neither count.
            when (OrderType.of(c.getInt(0))) { OrderType.DELIVERY -> del.element++; OrderType.COLLECTION -> col.element++; else -> {} }
            when (PaymentMethod.of(c.getInt(2))) {
                // Cash is also split by order type, and any type not matched counts as eat-in.
                PaymentMethod.CASH -> { cash.element += total; when (OrderType.of(c.getInt(0))) {
                    OrderType.DELIVERY -> cDel.element += total; OrderType.COLLECTION -> cCol.element += total; else -> cEat.element += total } }
                // Other payment methods still count toward orders and revenue but add to neither
                // cash nor card.
                PaymentMethod.CARD -> card.element += total
                else -> {}
            }
        }
    }
}
