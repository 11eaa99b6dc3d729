/*
 * Returns the result of mergedSettings on the settings state each time it is called, rather than a
 * fixed snapshot.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings
import kotlin.jvm.functions.Function0

internal class MergedSettingsProvider(
        private val state: MutableState<AppSettings>
    ) : Function0<AppSettings> {
        override fun invoke(): AppSettings = mergedSettings(state)
    }
