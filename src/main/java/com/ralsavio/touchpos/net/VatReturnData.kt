package com.ralsavio.touchpos.net

/**
 * The online VAT return for a month, with its online and POS summaries and the return's boxes.
 */
data class VatReturnData(
    val month: String,
    val onlineCount: Int,
    val onlineGross: Double,
    val onlineLines: List<VatLine>,
    val posCount: Int,
    val posGross: Double,
    val posLines: List<VatLine>,
    val grossTotal: Double,
    val flatRate: Double,
    val capitalVat: Double,
    val capitalNet: Double,
    val standardVat: Double,
    val boxes: Map<String, Double>,
)
