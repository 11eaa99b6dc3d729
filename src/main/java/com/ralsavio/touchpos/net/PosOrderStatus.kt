package com.ralsavio.touchpos.net

/**
 * Delivery and payment status of a synced order.
 */
data class PosOrderStatus(
    val driverId: Int?,
    val driverName: String,
    val paymentMethod: String,
    val amountPaid: Double,
    val isDelivered: Boolean,
)
