/*
 * Turns delivery-charge text input into an updated copy of the shared settings.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings
import kotlin.jvm.functions.Function1
import kotlin.text.toDoubleOrNull

internal class DeliveryChargeChange(
        private val state: MutableState<AppSettings>
    ) : Function1<String, Unit> {
        override fun invoke(v: String) {
            // Unparsable text such as "" or "2,50" leaves the state as it is, while "2.50" stores
            // 2.5.
            v.toDoubleOrNull()?.let { state.value = state.value.copy(deliveryCharge = it) }
        }
    }
