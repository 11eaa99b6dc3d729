/*
 * Turns typed text into a number and stores it as the minimum order in the shared settings state,
 * copying the settings so that every other field keeps its value.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings
import kotlin.jvm.functions.Function1
import kotlin.text.toDoubleOrNull

internal class MinimumOrderChange(
        private val state: MutableState<AppSettings>
    ) : Function1<String, Unit> {
        override fun invoke(v: String) {
            // Unparsable text keeps the previous value; "-5" or "150" is stored unchanged.
            v.toDoubleOrNull()?.let { state.value = state.value.copy(minimumOrder = it) }
        }
    }
