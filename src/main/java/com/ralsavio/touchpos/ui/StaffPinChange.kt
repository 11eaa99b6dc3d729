/*
 * Filters PIN-field edits before copying them into the staff edit buffer.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Staff

// PIN field update lambda, accepting at most 4 digits.
private class StaffPinChange(
    private val staff: MutableState<Staff>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // "12a" or "12345" is dropped and the old pin is kept, while empty text passes both tests
        // and clears the pin.
        if (it.length <= 4 && it.all { ch -> ch.isDigit() }) {
            staff.value = staff.value.copy(pin = it)
        }
    }
}
