/*
 * Returns a handler that sets the sort order from integer text without clamping; empty or
 * non-numeric text, such as "5x", changes nothing.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Category

internal fun CategorySortOrderChange(eState: MutableState<Category>): (String) -> Unit = { t ->
    t.toIntOrNull()?.let { eState.value = eState.value.copy(sortOrder = it) }
}
