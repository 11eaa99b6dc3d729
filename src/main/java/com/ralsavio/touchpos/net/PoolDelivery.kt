package com.ralsavio.touchpos.net

/** A delivery in the driver pool. */
data class PoolDelivery(
    val id: Int,
    val orderNumber: String,
    val customerName: String,
    val deliveryAddress: String,
    val total: Double,
    val paymentMethod: String,
)
