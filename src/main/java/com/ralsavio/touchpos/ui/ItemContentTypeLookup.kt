/*
 * Maps a list index to its item, then to that item's content type.
 */
package com.ralsavio.touchpos.ui

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? = contentType(
        items[index]
    )
}
