/*
 * Adapts a one-argument text callback to saveSettings by passing the settings state, the message
 * holder and the received text.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings
import kotlin.jvm.functions.Function1

internal class SaveFromText(
        private val state: MutableState<AppSettings>,
        private val msgState: MutableState<String>
    ) : Function1<String, Unit> {
        override fun invoke(it: String) {
            saveSettings(state, msgState, it)
        }
    }
