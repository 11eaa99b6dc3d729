/*
 * Switch handler that writes the delivery flag into the shared settings as a new copy.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings
import kotlin.jvm.functions.Function1

internal class DeliveryEnabledToggle(
        private val state: MutableState<AppSettings>
    ) : Function1<Boolean, Unit> {
        /**
         * Assigning a new copy to state.value is what notifies Compose readers of the change.
         */
        override fun invoke(enabled: Boolean) {
            // Sets deliveryEnabled directly; no guard, unlike the type switches.
            state.value = state.value.copy(deliveryEnabled = enabled)
        }
    }
