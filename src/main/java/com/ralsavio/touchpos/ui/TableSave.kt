/*
 * Saves the edited table with a trimmed name and its grid position, then reloads the list and
 * closes editing.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.PosTable

private class TableSave(val t: MutableState<PosTable>, val row: MutableState<String>, val col: MutableState<String>, val list: MutableState<List<PosTable>>, val edit: MutableState<PosTable?>) : Function0<Unit> {
  override fun invoke() {
    // Both fields must hold a digit first, since toInt throws on empty text.
    Db.shared.saveTable(t.value.copy(name = t.value.name.trim(), gridRow = row.value.toInt(), gridColumn = col.value.toInt()))
    list.value = Db.shared.getTables(); edit.value = null
  }
}
