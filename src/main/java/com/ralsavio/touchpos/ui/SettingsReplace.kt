/*
 * Replaces the whole settings state with the given value, discarding every field of the previous
 * one.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings
import kotlin.jvm.functions.Function1

internal class SettingsReplace(
        private val state: MutableState<AppSettings>
    ) : Function1<AppSettings, Unit> {
        override fun invoke(it: AppSettings) {
            state.value = it
        }
    }
