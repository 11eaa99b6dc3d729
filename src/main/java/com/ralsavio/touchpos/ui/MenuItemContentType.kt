/*
 * Turns a per-menu-item content-type function into an index-based one by looking up items[index]
 * and passing that item on.
 */
package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.data.MenuItem

class MenuItemContentType(
    private val contentType: (MenuItem) -> Any?,
    private val items: List<MenuItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
