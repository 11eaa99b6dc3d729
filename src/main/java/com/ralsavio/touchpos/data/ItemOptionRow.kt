/*
 * Builds an ItemOption from four columns and fills the rest with fixed defaults.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal val ItemOptionRow: (Cursor) -> ItemOption = { c -> ItemOption(c.getInt(0), c.getInt(1), c.getString(2), c.getDouble(3), 0, "#2A2A4A", "Options") }
