package com.ralsavio.touchpos.data

import java.util.Locale

/**
 * VAT calculations for an order's lines and delivery charge.
 */
object VatMath {

    /**
     * VAT embedded in | added to [items]. Each line uses its own rate, falling back to [rate].
     * With inclusive VAT the delivery charge also carries VAT at [rate].
     */
    fun amount(
        items: List<OrderItem>, deliveryCharge: Double, rate: Double,
        enabled: Boolean, inclusive: Boolean,
    ): Double {
        if (!enabled) return 0.0
        var v = 0.0
        for (it in items) {
            val r = it.vatRate(rate)
            // Inclusive totals already contain VAT, so the VAT share is total × r/(1+r): 120 at
            // 0.2 gives 20.
            v += if (inclusive) it.lineTotal * r / (1 + r) else it.lineTotal * r
        }
        // The delivery charge carries VAT only when prices are inclusive.
        if (inclusive) v += deliveryCharge * rate / (1 + rate)
        return v
    }

    /**
     * Percent label for the order's VAT: "0%" when nothing carries VAT, "" when the rates are
     * mixed, else the single rate ("20%", "12.5%"). A delivery charge counts at [rate].
     */
    fun percentLabel(items: List<OrderItem>, deliveryCharge: Double, rate: Double): String {
        // Rates in basis points, so near-equal doubles collapse to one entry
        val rates = items.map { it.vatRate(rate) }
            .filter { it > 0.0 }
            .map { Math.round(it * 10000) }
            .toMutableSet()
        if (deliveryCharge > 0.0 && rate > 0.0) rates.add(Math.round(rate * 10000))
        if (rates.isEmpty()) return "0%"
        if (rates.size != 1) return ""
        val percent = rates.first() / 100.0
        // Whole percents drop the decimal: 2000 basis points gives "20%".
        if (percent == Math.floor(percent)) return "${percent.toInt()}%"
        // Locale.UK keeps a dot as the decimal separator whatever the device locale.
        return String.format(Locale.UK, "%.1f%%", percent)
    }
}
