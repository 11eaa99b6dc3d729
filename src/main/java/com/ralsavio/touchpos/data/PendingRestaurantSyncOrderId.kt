package com.ralsavio.touchpos.data

import android.database.Cursor

/** Reads the order id from the first column. */
internal val PendingRestaurantSyncOrderId: (Cursor) -> Int = { c -> c.getInt(0) }
