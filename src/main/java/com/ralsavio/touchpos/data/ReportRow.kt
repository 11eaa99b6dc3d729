package com.ralsavio.touchpos.data

/** One display row in a report table. */
data class ReportRow(
    val itemName: String,
    val quantity: Int,
    val revenue: Double
)
