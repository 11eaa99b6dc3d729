package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.Staff

// Delete callback that drops the record and clears the edit buffer.
private class StaffDeleteAction(
    private val e: Staff,
    private val list: MutableState<List<Staff>>,
    private val edit: MutableState<Staff?>,
) : () -> Unit {
    override fun invoke() = deleteAndRefresh()

    private fun deleteAndRefresh() {
        // Delete before reloading the list, so it no longer shows this record.
        Db.shared.deleteStaff(e.id)
        list.value = Db.shared.getStaff()
        // Clearing the edit buffer last closes the editor.
        edit.value = null
    }
}
