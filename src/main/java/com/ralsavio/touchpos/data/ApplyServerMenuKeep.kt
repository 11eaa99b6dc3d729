package com.ralsavio.touchpos.data

import android.database.Cursor

/** Reads the id of a row to keep. */
internal val ApplyServerMenuKeep: (Cursor) -> Int = { c -> c.getInt(0) }
