/*
 * Copies each name-field edit into the staff edit buffer, changing only the name and keeping the
 * other fields.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Staff

// Name field update lambda.
private class StaffNameChange(
    private val staff: MutableState<Staff>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        staff.value = staff.value.copy(name = it)
    }
}
