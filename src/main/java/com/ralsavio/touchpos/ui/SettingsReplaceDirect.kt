/*
 * Makes the given AppSettings the new state.value as a whole, with no merge or checks.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings
import kotlin.jvm.functions.Function1

internal class SettingsReplaceDirect(
        private val state: MutableState<AppSettings>
    ) : Function1<AppSettings, Unit> {
        override fun invoke(it: AppSettings) {
            state.value = it
        }
    }
