/*
 * Deletes the chosen table from the database, then reloads the shared list, closes the
 * confirmation and leaves edit mode.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.PosTable

private class TableDelete(val t0: PosTable, val list: MutableState<List<PosTable>>, val confirmDelete: MutableState<Boolean>, val edit: MutableState<PosTable?>) : Function0<Unit> {
  override fun invoke() { Db.shared.deleteTable(t0.id); list.value = Db.shared.getTables(); confirmDelete.value = false; edit.value = null }
}
