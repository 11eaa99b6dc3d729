package com.ralsavio.touchpos.data

import java.util.UUID

/**
 * One line on an order.
 *
 * optionsCharge: the total extra charge for the chosen option upgrades.
 * lineTotal = (unitPrice + optionsCharge) * quantity.
 *
 * vatMode: "" = use global, "exempt" = zero VAT, "zero" = 0%, "custom" = customVatRate%.
 */
data class OrderItem(
    val uid: String = UUID.randomUUID().toString(),
    val menuItemId: Int,
    val name: String,
    val unitPrice: Double,          // base price (no options)
    val quantity: Int = 1,
    val notes: String? = null,
    val options: List<String> = emptyList(),
    val optionsCharge: Double = 0.0,
    val vatExempt: Boolean = false,
    val vatMode: String = "",
    val customVatRate: Double = 0.0  // %, for vatMode == "custom"
) {
    /**
     * Options charge is per unit, so it is multiplied by quantity too: unitPrice 4.50,
     * optionsCharge 1.00, quantity 3 gives (4.50 + 1.00) * 3 = 16.50.
     */
    val lineTotal: Double get() = (unitPrice + optionsCharge) * quantity

    /** Effective VAT rate (0..1) given the store's standard rate. */
    fun vatRate(standard: Double): Double = when (vatMode) {
        "exempt", "zero" -> 0.0
        "custom" -> maxOf(0.0, customVatRate) / 100.0
        else -> if (vatExempt) 0.0 else standard
    }

    /** Readable summary of options, stripping any "category::" prefix. */
    val optionsDisplay: String
        get() = options.joinToString(", ") {
            // Only the text after the last "::" is kept, so "Sauce::Garlic" shows as "Garlic" and
            // "A::B::C" as "C".
            if (it.contains("::")) it.substringAfterLast("::") else it
        }
}
