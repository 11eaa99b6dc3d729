/*
 * Builds an item key by prefixing column 0 with i, so 7 gives "i7".
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal object KeyRowMapper : (Cursor) -> String {
    override fun invoke(it: Cursor) = "i${it.getInt(0)}"
}
