/*
 * Click handler whose every call runs the two-argument saveSettings on the settings state and the
 * message holder.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings
import kotlin.jvm.functions.Function0

internal class SaveOnClickSecond(
        private val state: MutableState<AppSettings>,
        private val msgState: MutableState<String>
    ) : Function0<Unit> {
        override fun invoke() {
            saveSettings(state, msgState)
        }
    }
