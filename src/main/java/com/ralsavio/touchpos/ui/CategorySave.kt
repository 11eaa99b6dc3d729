/*
 * Builds a callback that saves the edited category with its name trimmed, reloads the list from
 * Db.shared, calls bump() and then clears the edit selection.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Category
import com.ralsavio.touchpos.data.Db

internal fun CategorySave(eState: MutableState<Category>, listState: MutableState<List<Category>>, editState: MutableState<Category?>): () -> Unit = {
    Db.shared.saveCategory(eState.value.copy(name = eState.value.name.trim()))
    listState.value = Db.shared.getCategories()
    bump()
    editState.value = null
}
