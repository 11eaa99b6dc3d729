package com.ralsavio.touchpos.net

/** One summary row: method, count and gross total. */
data class VatLine(val method: String, val count: Int, val gross: Double)
