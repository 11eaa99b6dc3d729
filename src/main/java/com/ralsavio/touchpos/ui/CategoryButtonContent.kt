/*
 * Renders one padded category button per index, highlighted with C.blue when that category's id
 * matches the edited item's categoryId; clicking it hands the category to DishCategorySelect.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralsavio.touchpos.data.Category
import com.ralsavio.touchpos.data.MenuItem

internal class CategoryButtonContent(private val cats: List<Category>, private val e: MutableState<MenuItem>) {
    @Composable operator fun invoke(i: Int) = run {
        // cats[i] throws IndexOutOfBoundsException for an index outside the list.
        val c = cats[i]
        Box(Modifier.padding(3.dp)) { SmallButton(
            c.name,
            if (c.id == e.value.categoryId) C.blue else C.slate,
            onClick = DishCategorySelect(c, e)
        ) }
    }
}
