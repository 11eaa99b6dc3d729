/*
 * Maps a pending stock move row to its column 0 value, paired with the move's fields.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal object PendingStockMoveRowMapper : (Cursor) -> Pair<Int, Map<String, Any?>> {
    override fun invoke(it: Cursor) = it.getInt(0) to mapOf("move_id" to it.getString(1),
        "item_id" to it.getInt(2), "kind" to it.getString(3), "qty" to it.getInt(4))
}
