/*
 * Returns a callback that copies the chosen category's id and name onto the edited dish together.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Category
import com.ralsavio.touchpos.data.MenuItem

internal fun DishCategorySelect(c: Category, eState: MutableState<MenuItem>): () -> Unit = {
    eState.value = eState.value.copy(categoryId = c.id, categoryName = c.name)
}
