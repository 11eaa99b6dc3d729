/*
 * Rolls a quarter's monthly summaries up into totals by summing one field of each month in months,
 * and builds a short label from quarter and year; nothing is cached, so every read sums the list
 * again.
 */
package com.ralsavio.touchpos.data

/** A quarter's worth of monthly summaries. */
data class QuarterlyReport(
    val quarter: Int,
    val year: Int,
    val months: List<MonthSummary>
) {
    /**
     * An empty months list makes every total zero.
     */
    val totalOrders:    Int    get() = months.sumOf { it.orders }
    val totalRevenue:   Double get() = months.sumOf { it.revenue }
    val totalVat:       Double get() = months.sumOf { it.vat }
    val totalNet:       Double get() = months.sumOf { it.net }
    val totalCash:      Double get() = months.sumOf { it.cash }
    val totalCard:      Double get() = months.sumOf { it.card }
    val totalZeroRated: Double get() = months.sumOf { it.zeroRated }
    val totalExempt:    Double get() = months.sumOf { it.exempt }
    val label: String get() = "Q$quarter $year"
}
