/*
 * One option of a menu item, with its extra charge and optional set details.
 */
package com.ralsavio.touchpos.data

data class ItemOption(
    val id: Int,
    val menuItemId: Int,
    val name: String,
    val extraCharge: Double,
    val setId: Int = 0,
    val setColor: String = "",
    val setName: String = ""
)
