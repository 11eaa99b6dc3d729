/*
 * Opens a table for editing by storing it in the shared edit state.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.PosTable

private class TableSelectAction(val t: PosTable, val edit: MutableState<PosTable?>) : Function0<Unit> {
  override fun invoke() { edit.value = t }
}
