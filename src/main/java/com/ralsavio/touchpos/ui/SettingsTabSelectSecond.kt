/*
 * Selects tab t and clears the message, exactly as the first-tab selector does.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class SettingsTabSelectSecond(
    private val t: String,
    private val tab: MutableState<String>,
    private val msg: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        tab.value = t
        msg.value = ""
    }
}
