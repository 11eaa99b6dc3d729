/*
 * Filters typed row text to its first two digits, so "x07y" becomes "07".
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

private class TableRowChanged(val row: MutableState<String>) : Function1<String, Unit> {
  override fun invoke(it: String) { row.value = it.filter { c -> c.isDigit() }.take(2) }
}
