package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings

// First tax-rule toggle lambda.
private class SettingsVatEnabledToggle(
    private val settings: MutableState<AppSettings>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Changes only vatEnabled; every other setting keeps its current value.
        settings.value = settings.value.copy(vatEnabled = it)
    }
}
