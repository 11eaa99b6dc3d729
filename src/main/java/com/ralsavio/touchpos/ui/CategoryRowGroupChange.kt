package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Category

/**
 * Empty or non-numeric text leaves the row group unchanged; "12" stores 9, "-3" stores 0.
 */
internal fun CategoryRowGroupChange(eState: MutableState<Category>): (String) -> Unit = { t ->
    // Non-numeric input is ignored; the value is kept within 0..9
    t.toIntOrNull()?.let { eState.value = eState.value.copy(rowGroup = it.coerceIn(0, 9)) }
}
