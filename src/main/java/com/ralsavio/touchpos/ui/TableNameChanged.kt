/*
 * Stores typed text as the edited table's name through copy, leaving every other field unchanged.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.PosTable

private class TableNameChanged(val t: MutableState<PosTable>) : Function1<String, Unit> {
  override fun invoke(it: String) { t.value = t.value.copy(name = it) }
}
