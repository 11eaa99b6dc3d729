/*
 * Reads a row's first two integer columns as a pair.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal val CountStockHad: (Cursor) -> Pair<Int, Int> = { c -> (c.getInt(0) to c.getInt(1)) }
