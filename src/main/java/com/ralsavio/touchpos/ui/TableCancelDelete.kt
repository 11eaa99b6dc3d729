/*
 * Closes the delete confirmation by clearing the shared confirmDelete flag.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

private class TableCancelDelete(val confirmDelete: MutableState<Boolean>) : Function0<Unit> {
  override fun invoke() { confirmDelete.value = false }
}
