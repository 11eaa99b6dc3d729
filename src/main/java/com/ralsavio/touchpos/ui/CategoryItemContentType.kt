/*
 * Turns a per-category content-type function into an index-based one by looking up items[index]
 * and passing that category on.
 */
package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.data.Category

class CategoryItemContentType(
    private val contentType: (Category) -> Any?,
    private val items: List<Category>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
