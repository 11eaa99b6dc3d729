package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.Staff

// Save callback that stores the edit buffer, refreshes the staff list and closes the editor.
private class StaffSaveAction(
    private val staff: MutableState<Staff>,
    private val list: MutableState<List<Staff>>,
    private val edit: MutableState<Staff?>,
) : () -> Unit {
    override fun invoke() = saveAndRefresh()

    private fun saveAndRefresh() {
        // Save before reloading the list, so it shows the stored record.
        Db.shared.saveStaff(staff.value)
        list.value = Db.shared.getStaff()
        // The editor closes only after the list has been refreshed.
        edit.value = null
    }
}
