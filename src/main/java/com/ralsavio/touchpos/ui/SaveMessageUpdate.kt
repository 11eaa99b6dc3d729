/*
 * Forwards each received string, together with the settings state and the message holder, to the
 * three-argument saveSettings.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings
import kotlin.jvm.functions.Function1

internal class SaveMessageUpdate(
        private val state: MutableState<AppSettings>,
        private val msgState: MutableState<String>
    ) : Function1<String, Unit> {
        override fun invoke(it: String) {
            saveSettings(state, msgState, it)
        }
    }
