/*
 * Reads the first column as an integer order id.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal val PendingSyncOrderId: (Cursor) -> Int = { c -> c.getInt(0) }
