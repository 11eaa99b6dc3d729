package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Staff

// Second permission toggle lambda.
private class StaffReportsToggle(
    private val staff: MutableState<Staff>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Changes only canAccessReports; the other permission flags keep their values.
        staff.value = staff.value.copy(canAccessReports = it)
    }
}
