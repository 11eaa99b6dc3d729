package com.ralsavio.touchpos.data

/**
 * One option from an option set, tied to a single menu item.
 */
data class ItemOption(
    val id: Int,
    val menuItemId: Int,
    val optionSetId: Int,
    val name: String,
    val extraCharge: Double,
    val setColor: String,
    val setName: String
)
