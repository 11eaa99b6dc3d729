/*
 * Builds a DeliveryArea from a row's id, two strings and a double.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal val DeliveryAreaRow: (Cursor) -> DeliveryArea = { c ->
    DeliveryArea(c.getInt(0), c.getString(1), c.getString(2), c.getDouble(3))
}
