/*
 * Marks a table free in the database by its id, then mirrors that status in the edited copy so the
 * form shows it.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.PosTable
import com.ralsavio.touchpos.data.TableStatus

private class TableSetFree(val t0: PosTable, val t: MutableState<PosTable>) : Function0<Unit> {
  override fun invoke() {
    Db.shared.updateTableStatus(t0.id, TableStatus.FREE); t.value = t.value.copy(status = TableStatus.FREE)
  }
}
