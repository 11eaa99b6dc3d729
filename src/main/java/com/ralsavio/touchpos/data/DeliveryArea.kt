package com.ralsavio.touchpos.data

/** A delivery zone with its charge, identified by a postcode prefix. */
data class DeliveryArea(
    val id: Int,
    var name: String,
    var postcodePrefix: String,
    var charge: Double,
)
