/*
 * Bundles one order's header fields (numbers, time, people, total and decoded type, payment and
 * status) without line items; deliveryAddress defaults to empty.
 */
package com.ralsavio.touchpos.data

import java.util.Date

data class OrderSummary(
    val id: Int,
    val dailyNumber: Int,
    val globalNumber: Int,
    val createdAt: Date,
    val orderType: OrderType,
    val tableNumber: String,
    val customerName: String,
    val clerkName: String,
    val total: Double,
    val paymentMethod: PaymentMethod,
    val status: OrderStatus,
    val driverName: String,
    val deliveryAddress: String = ""
)
