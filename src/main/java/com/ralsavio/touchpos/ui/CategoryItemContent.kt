package com.ralsavio.touchpos.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ralsavio.touchpos.data.Category

/** One category tile in the category grid, in the category's colour; a tap selects it. */
@Composable
internal fun CategoryItemContent(
    items: List<Category>,
    categoryState: MutableState<Category?>,
    index: Int
) {
    val c = items[index]
    Tile(c.name,
        hex(c.color),
        null,
        null,
        onClick = OrderScreenCategorySelect(c, categoryState))
}
