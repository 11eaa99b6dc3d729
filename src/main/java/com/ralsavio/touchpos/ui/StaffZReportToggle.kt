package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Staff

// Third permission toggle lambda.
private class StaffZReportToggle(
    private val staff: MutableState<Staff>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Changes only canPrintZReport; the other permission flags keep their values.
        staff.value = staff.value.copy(canPrintZReport = it)
    }
}
