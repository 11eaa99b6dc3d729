package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.data.MenuItem

/**
 * Stateless singleton function that maps a menu item to its id.
 */
internal object MenuItemId: Function1<MenuItem, Any> {
    override fun invoke(item: MenuItem): Any {
        return item.id
    }
}
