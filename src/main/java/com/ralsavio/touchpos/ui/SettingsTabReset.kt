/*
 * Leaves the settings tab by setting both the selected tab and the message to empty strings.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class SettingsTabReset(
    private val tab: MutableState<String>,
    private val msg: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        tab.value = ""
        msg.value = ""
    }
}
