package com.ralsavio.touchpos.data

/**
 * One driver's totals: order count plus cash, card and unpaid amounts.
 */
data class DriverSummaryRow(
    val name: String,
    val orders: Int,
    val cash: Double,
    val card: Double,
    val notPaid: Double
)
