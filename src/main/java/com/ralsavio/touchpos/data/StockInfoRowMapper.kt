/*
 * Reads a flag that is true only at 1, together with a count.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal object StockInfoRowMapper : (Cursor) -> Pair<Boolean, Int> {
    override fun invoke(it: Cursor) = (it.getInt(0) == 1) to it.getInt(1)
}
