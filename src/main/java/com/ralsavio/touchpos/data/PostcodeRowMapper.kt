/*
 * Builds a PostcodeEntry from the first three string columns of a row.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal object PostcodeRowMapper : (Cursor) -> PostcodeEntry {
    override fun invoke(it: Cursor) =
        PostcodeEntry(it.getString(0), it.getString(1), it.getString(2))
}
