/*
 * Returns a handler that stores the typed text as the dish name; DishSave trims it.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.MenuItem

internal fun DishNameChange(eState: MutableState<MenuItem>): (String) -> Unit = {
    eState.value = eState.value.copy(name = it)
}
