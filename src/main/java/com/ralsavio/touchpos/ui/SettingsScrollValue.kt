/*
 * Callable that reads the current scroll offset in pixels from ScrollState.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.foundation.ScrollState

internal class SettingsScrollValue(private val scroll: ScrollState) : () -> Int {
    override fun invoke(): Int = scroll.value
}
