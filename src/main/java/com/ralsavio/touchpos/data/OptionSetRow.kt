package com.ralsavio.touchpos.data

import android.database.Cursor

/**
 * Items start empty; the set is available only when column 3 equals 1.
 */
internal val OptionSetRow: (Cursor) -> OptionSetFull = { c ->
    OptionSetFull(c.getInt(0), c.getString(1), c.getString(2) ?: "#2A2A4A",
        items = emptyList(), isAvailable = c.getInt(3) == 1)
}
