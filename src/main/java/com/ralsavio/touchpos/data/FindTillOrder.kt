/*
 * Reads the first column's integer and returns it as a nullable Int.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal val FindTillOrder: (Cursor) -> Int? = { c -> c.getInt(0) }
