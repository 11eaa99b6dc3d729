/*
 * Returns a handler that stores the typed text as the category name untrimmed; CategorySave trims
 * it.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Category

internal fun CategoryNameChange(eState: MutableState<Category>): (String) -> Unit = {
    eState.value = eState.value.copy(name = it)
}
