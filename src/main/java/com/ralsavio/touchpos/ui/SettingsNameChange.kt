/*
 * Copies each restaurant-name edit into the shared settings state, replacing the whole AppSettings
 * value so observers of that state see the change.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings

// Restaurant-name field update lambda.
private class SettingsNameChange(
    private val settings: MutableState<AppSettings>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        settings.value = settings.value.copy(restaurantName = it)
    }
}
