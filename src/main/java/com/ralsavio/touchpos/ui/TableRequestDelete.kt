/*
 * Opens the delete confirmation by setting the shared confirmDelete flag.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

private class TableRequestDelete(val confirmDelete: MutableState<Boolean>) : Function0<Unit> {
  override fun invoke() { confirmDelete.value = true }
}
