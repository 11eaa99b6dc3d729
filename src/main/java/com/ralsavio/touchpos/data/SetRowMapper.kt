/*
 * Maps a set row to a positional list, reading a null column 3 as empty and column 4 as true only
 * at 1.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal object SetRowMapper : (Cursor) -> List<Any?> {
    override fun invoke(it: Cursor) = listOf(it.getInt(0), it.getInt(1), it.getString(2), it.getString(3) ?: "", it.getInt(4) == 1)
}
