package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings

// Text field update lambda.
private class SettingsAdminPinChange(
    private val settings: MutableState<AppSettings>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Stores the raw text in adminPin with no length or digit check.
        settings.value = settings.value.copy(adminPin = it)
    }
}
