/*
 * Parses typed text as the free-delivery threshold and stores it in the shared settings as a new
 * copy.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings
import kotlin.jvm.functions.Function1
import kotlin.text.toDoubleOrNull

internal class FreeDeliveryThresholdChange(
        private val state: MutableState<AppSettings>
    ) : Function1<String, Unit> {
        override fun invoke(v: String) {
            // Text that is not a number, such as "" or "ten", changes nothing, while "20" stores
            // 20.0.
            v.toDoubleOrNull()?.let { state.value = state.value.copy(freeDeliveryThreshold = it) }
        }
    }
