package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Staff

/**
 * Writes canAccessSettings by replacing the whole Staff with a copy, so observers of x see the change.
 */
private class StaffSettingsToggle9(val x: MutableState<Staff>) : Function1<Boolean, Unit> {
  override fun invoke(it: Boolean) { x.value = x.value.copy(canAccessSettings = it) }
}
