package com.ralsavio.touchpos.data

import android.database.Cursor

/** Attaches the owning menu item id to an option row. */
internal class ItemOptionWithMenuItem(private val menuItemId: Int) : (Cursor) -> ItemOption {
    /**
     * The menu item id comes from the constructor, not the row; a null set color uses the default.
     */
    override fun invoke(c: Cursor) = ItemOption(
        id = c.getInt(0), menuItemId = menuItemId, setId = c.getInt(1),
        name = c.getString(2), extraCharge = c.getDouble(3),
        setColor = c.getString(4) ?: "#2A2A4A", setName = c.getString(5)
    )
}
