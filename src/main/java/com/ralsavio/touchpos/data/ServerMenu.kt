/*
 * Holds one menu snapshot tagged with a version string; items link to categories through
 * categoryId, and each option set lists the item ids it applies to.
 */
package com.ralsavio.touchpos.data

class ServerMenu(
    val categories: List<Cat>,
    val items: List<Item>,
    val sets: List<OptSet>,
    val version: String
) {
    data class Cat(val id: Int, val name: String, val color: String, val sortOrder: Int)
    data class Item(
        val id: Int,
        val name: String,
        val price: Double,
        val categoryId: Int,
        val color: String,
        val available: Boolean,
        val sortOrder: Int,
        // Per-item VAT as {mode,rate}; a null mode means not configured.
        val vatMode: String? = null,
        val vatRate: Double = 0.0,
        // Stock tracking; items without it default to false/0.
        val trackStock: Boolean = false,
        val stockQty: Int = 0,
    )
    data class Choice(val name: String, val extraCharge: Double)
    data class OptSet(
        val id: Int, val name: String, val color: String, val available: Boolean,
        val choices: List<Choice>, val itemIds: List<Int>
    )

    /**
     * Maps item id to stockQty for stock-tracked items only; if two items share an id, the later
     * one's quantity wins.
     */
    fun getStock(): Map<Int, Int> = items.filter { it.trackStock }.associate { it.id to it.stockQty }
}
