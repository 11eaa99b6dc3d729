/*
 * Copies each accepted currency-field edit into the shared settings state.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings

// Currency field update lambda (capped at 3 characters).
private class SettingsCodeChange(
    private val settings: MutableState<AppSettings>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Text over three characters is ignored, so the stored currency stays unchanged.
        if (it.length <= 3) settings.value = settings.value.copy(currency = it)
    }
}
