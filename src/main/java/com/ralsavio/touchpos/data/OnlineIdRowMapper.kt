/*
 * Reads columns 0 and 1 of a row as an integer pair.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal object OnlineIdRowMapper : (Cursor) -> Pair<Int, Int> {
    override fun invoke(it: Cursor) = it.getInt(0) to it.getInt(1)
}
