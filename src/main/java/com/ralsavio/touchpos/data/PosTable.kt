package com.ralsavio.touchpos.data

/** A physical table in the restaurant layout. */
data class PosTable(
    val id: Int,
    var name: String,
    var status: TableStatus,
    var covers: Int,         // seat count
    var gridRow: Int,        // position in the layout grid
    var gridColumn: Int
)
