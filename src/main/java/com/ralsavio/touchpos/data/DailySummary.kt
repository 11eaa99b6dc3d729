package com.ralsavio.touchpos.data

/**
 * The per-order-type cash fields default to zero when callers omit them.
 */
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
)
