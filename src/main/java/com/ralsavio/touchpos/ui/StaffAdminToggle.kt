package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Staff

// First permission toggle lambda.
private class StaffAdminToggle(
    private val staff: MutableState<Staff>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Changes only isAdmin; the other permission flags keep their values.
        staff.value = staff.value.copy(isAdmin = it)
    }
}
