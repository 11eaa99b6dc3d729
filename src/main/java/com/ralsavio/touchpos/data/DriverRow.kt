/*
 * Builds a Driver from three columns; a null third column becomes empty.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal val DriverRow: (Cursor) -> Driver = { c -> Driver(c.getInt(0), c.getString(1), c.getString(2).orEmpty()) }
