package com.ralsavio.touchpos.data

import android.database.Cursor
import kotlin.text.split

/**
 * Reads the columns of Db.getFullOrder's item query. Options are stored comma-joined, and empty
 * parts are dropped when read back.
 */
internal val OrderItemMapper: (Cursor) -> OrderItem = { c ->
    OrderItem(
        menuItemId = c.getInt(0),
        name = c.getString(1), unitPrice = c.getDouble(2), quantity = c.getInt(3), notes = c.getString(4),
        options = (c.getString(5) ?: "").split(",").filter { it.isNotEmpty() },
        optionsCharge = c.getDouble(6),
        vatExempt = c.getInt(7) == 1,
        vatMode = c.getString(8) ?: "",
        customVatRate = c.getDouble(9))
}
