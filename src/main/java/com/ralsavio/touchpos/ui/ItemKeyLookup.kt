/*
 * Maps a list index to its item, then returns that item's key.
 */
package com.ralsavio.touchpos.ui

class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(
        items[index]
    )
}
