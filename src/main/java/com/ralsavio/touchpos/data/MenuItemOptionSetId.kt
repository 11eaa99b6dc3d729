package com.ralsavio.touchpos.data

import android.database.Cursor

/** Reads the option-set id from the first column. */
internal val MenuItemOptionSetId: (Cursor) -> Int = { c -> c.getInt(0) }
