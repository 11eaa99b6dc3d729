/*
 * Returns a handler that replaces only the edited category's color with the given string.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Category

internal fun CategoryColorChange(eState: MutableState<Category>): (String) -> Unit = {
    eState.value = eState.value.copy(color = it)
}
