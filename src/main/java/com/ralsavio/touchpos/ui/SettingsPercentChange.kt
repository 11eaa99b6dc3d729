package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings

// Tax-rate field update lambda; the field holds a percentage, stored as a fraction.
private class SettingsPercentChange(
    private val settings: MutableState<AppSettings>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Non-numeric input is ignored. "7.5" stores 0.075, and "" leaves the rate unchanged.
        v.toDoubleOrNull()?.let { settings.value = settings.value.copy(taxRate = it / 100) }
    }
}
