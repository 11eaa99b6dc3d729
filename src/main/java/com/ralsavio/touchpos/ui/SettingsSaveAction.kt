/*
 * Wraps saveSettings as a one-argument callback, passing the shared settings and message states
 * along with the label it receives.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings

// Save action lambda.
private class SettingsSaveAction(
    private val settings: MutableState<AppSettings>,
    private val msg: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(label: String) = saveSettings(settings, msg, label)
}
