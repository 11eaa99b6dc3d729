/*
 * Builds a PostcodeEntry from a suggestion row's first three string columns.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal object PostcodeSuggestionRowMapper : (Cursor) -> PostcodeEntry {
    override fun invoke(it: Cursor) = PostcodeEntry(it.getString(0), it.getString(1), it.getString(2))
}
