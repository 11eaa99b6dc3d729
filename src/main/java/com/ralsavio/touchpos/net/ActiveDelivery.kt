package com.ralsavio.touchpos.net

/**
 * One active delivery: the driver it is assigned to and the order being delivered.
 */
data class ActiveDelivery(
    val doId: Int,
    val driverId: Int,
    val orderId: Int,
    val driverName: String,
    val orderNumber: String,
    val customerName: String,
    val deliveryAddress: String,
    val total: Double,
    val paymentMethod: String,
    val completedAt: String,
)
