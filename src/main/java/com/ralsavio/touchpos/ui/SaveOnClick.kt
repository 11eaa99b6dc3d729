/*
 * Click handler that calls the two-argument saveSettings with the settings state and the message
 * holder, passing no text.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings
import kotlin.jvm.functions.Function0

internal class SaveOnClick(
        private val state: MutableState<AppSettings>,
        private val msgState: MutableState<String>
    ) : Function0<Unit> {
        override fun invoke() {
            saveSettings(state, msgState)
        }
    }
