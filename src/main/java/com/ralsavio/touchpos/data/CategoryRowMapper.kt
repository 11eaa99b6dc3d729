/*
 * Maps one category cursor row to a field map keyed by a prefixed id.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal object CategoryRowMapper : (Cursor) -> Map<String, Any?> {
    /**
     * For example, column 0 holding 5 gives key "c5"; a null color becomes an empty string.
     */
    override fun invoke(it: Cursor) = mapOf("key" to "c${it.getInt(0)}", "id" to it.getInt(1),
        "name" to it.getString(2), "color" to (it.getString(3) ?: ""), "sort_order" to it.getInt(4))
}
