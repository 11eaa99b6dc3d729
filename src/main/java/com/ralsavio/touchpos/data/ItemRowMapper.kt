/*
 * Maps one item cursor row to a field map, prefixing its own key with i and its category key with
 * c.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal object ItemRowMapper : (Cursor) -> Map<String, Any?> {
    /**
     * A null or empty vat_mode falls back to "standard"; available and track_stock are true only
     * when the column holds 1, so 2 reads as false.
     */
    override fun invoke(it: Cursor): Map<String, Any?> =
        mapOf("key" to "i${it.getInt(0)}", "id" to it.getInt(1), "name" to it.getString(2),
            "price" to it.getDouble(3), "category_key" to "c${it.getInt(4)}",
            "color" to (it.getString(5) ?: ""), "available" to (it.getInt(6) == 1),
            "sort_order" to it.getInt(7), "vat_mode" to (it.getString(8) ?: "").ifEmpty { "standard" },
            "vat_rate" to it.getDouble(9), "track_stock" to (it.getInt(10) == 1))
}
