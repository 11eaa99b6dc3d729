package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings

// Second tax-rule toggle lambda.
private class SettingsVatInclusiveToggle(
    private val settings: MutableState<AppSettings>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Changes only vatInclusive, so the first VAT toggle and other settings stay unchanged.
        settings.value = settings.value.copy(vatInclusive = it)
    }
}
