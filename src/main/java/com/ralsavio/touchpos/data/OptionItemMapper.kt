package com.ralsavio.touchpos.data

import android.database.Cursor

/** Builds an option item stamped with its owning set's id, color and name. */
internal class OptionItemMapper(private val optionSet: OptionSetFull) : (Cursor) -> ItemOption {
    /**
     * The set id, color and name come from the given set; the menu item id is always 0.
     */
    override fun invoke(c: Cursor) = ItemOption(
        id = c.getInt(0), menuItemId = 0, setId = optionSet.id, name = c.getString(1),
        extraCharge = c.getDouble(2), setColor = optionSet.color, setName = optionSet.name
    )
}
