/*
 * Maps a row's first two columns to a string pair, null becoming empty.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal val CashDrawerEventPair: (Cursor) -> Pair<String, String> = { it.getString(0).orEmpty() to it.getString(1).orEmpty() }
