/*
 * Turns a per-category span lambda into the (scope, index) form: the index is resolved against
 * items, and the lambda runs with the given LazyGridItemSpanScope as its receiver.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.ralsavio.touchpos.data.Category

class CategoryItemSpan(
    private val span: LazyGridItemSpanScope.(Category) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<Category>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span.invoke(scope, items[index])
    }
}
