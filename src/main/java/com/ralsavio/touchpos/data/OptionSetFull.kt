package com.ralsavio.touchpos.data

/** Full option set with items */
data class OptionSetFull(
    val id: Int, var name: String, var color: String,
    var isAvailable: Boolean, var items: List<ItemOption> = emptyList())
