/*
 * Filters typed column text to its first two digits, so "a1b23" becomes "12".
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

private class TableColChanged(val col: MutableState<String>) : Function1<String, Unit> {
  override fun invoke(it: String) { col.value = it.filter { c -> c.isDigit() }.take(2) }
}
