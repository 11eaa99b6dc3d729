package com.ralsavio.touchpos.net

/**
 * lineTotal is stored, never recomputed here. optionsText turns ["a::b::Large", "Cheese"] into
 * "Large, Cheese".
 */
data class OnlineOrderItem(
    val name: String,
    val quantity: Int,
    val unitPrice: Double,
    val options: List<String>,
    val lineTotal: Double,
    val notes: String,
) {
    /** Options joined by ", ", each stripped of any prefix up to the last "::". */
    val optionsText: String get() = options.joinToString(", ") { opt ->
        if ("::" in opt) opt.substringAfterLast("::") else opt
    }
}
