package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.data.MenuItem

/**
 * Turns a per-item key function, such as MenuItemId, into an index-based one over items.
 */
class MenuItemKey(
    private val key: (MenuItem) -> Any,
    private val items: List<MenuItem>
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
