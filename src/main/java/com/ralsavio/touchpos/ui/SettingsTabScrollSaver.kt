/*
 * Records each emitted scroll offset in SettingsPlace.scroll under the tab selected at that
 * moment.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsTabScrollSaver(private val tab: MutableState<String>) : FlowCollector<Int> {
    /**
     * The tab is read on each emission, so a switch between emissions files later offsets under
     * the new tab.
     */
    override suspend fun emit(value: Int) { SettingsPlace.scroll.put(tab.value, value) }
}
