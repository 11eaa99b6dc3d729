/*
 * Selects tab t and clears the message so that no earlier note stays shown.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class SettingsTabSelectFirst(
    private val t: String,
    private val tab: MutableState<String>,
    private val msg: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        tab.value = t
        msg.value = ""
    }
}
