package com.ralsavio.touchpos.net

/** A delivery zone with its fee and postcodes. */
data class WebZone(
    val name: String,
    val fee: Double,
    val postcodes: String,
)
