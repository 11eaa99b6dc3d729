/*
 * Builds a Category from five columns; a null third column becomes a fixed color.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal val CategoryRow: (Cursor) -> Category = { Category(it.getInt(0), it.getString(1), it.getString(2) ?: "#2196F3", it.getInt(3), it.getInt(4)) }
