package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings

// Replaces the edited settings as a whole.
private class SettingsAppSettingsChange(
    private val settings: MutableState<AppSettings>,
) : (AppSettings) -> Unit {
    /**
     * Overwrites every field, including edits made through the single-field updaters.
     */
    override fun invoke(it: AppSettings) {
        settings.value = it
    }
}
