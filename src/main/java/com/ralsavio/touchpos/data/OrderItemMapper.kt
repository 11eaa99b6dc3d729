package com.ralsavio.touchpos.data

import android.database.Cursor
import kotlin.collections.emptyList
import kotlin.text.split

/**
 * Empty notes become null, and an empty options string gives no options, since splitting "" yields
 * one empty entry.
 */
internal val OrderItemMapper: (Cursor) -> OrderItem = { c ->
    val optsStr = c.getString(5).orEmpty()
    OrderItem(id = c.getInt(0), name = c.getString(1), price = c.getDouble(2), qty = c.getInt(3), note = c.getString(4)?.takeIf { it.isNotEmpty() },
        options = if (optsStr.isEmpty()) emptyList() else optsStr.split(","), optionsPrice = c.getDouble(6),
        isFreeItem = c.getInt(7) == 1,
        printer = c.getString(8).orEmpty(),
        ethicsKg = c.getDouble(9))
}
