/*
 * Whatever its name suggests, this callable only replaces restaurantName in the settings state,
 * via copy.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings

internal class SettingsFieldUpdater(private val s: MutableState<AppSettings>) : (String) -> Unit {
    override fun invoke(value: String) { s.value = s.value.copy(restaurantName = value) }
}
