/*
 * Builds a callback that deletes the given category by id, reloads the category list from
 * Db.shared, calls bump(), then clears the confirmation flag and the edit selection.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Category
import com.ralsavio.touchpos.data.Db

internal fun CategoryDelete(e0: Category, listState: MutableState<List<Category>>, confirmDeleteState: MutableState<Boolean>, editState: MutableState<Category?>): () -> Unit = {
    Db.shared.deleteCategory(e0.id)
    listState.value = Db.shared.getCategories()
    bump()
    confirmDeleteState.value = false
    editState.value = null
}
