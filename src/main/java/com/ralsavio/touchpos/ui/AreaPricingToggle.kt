package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings
import kotlin.jvm.functions.Function1

internal class AreaPricingToggle(
        private val state: MutableState<AppSettings>
    ) : Function1<Boolean, Unit> {
        override fun invoke(enabled: Boolean) {
            // Applies the switch value to useAreaPricing directly, with no guard.
            state.value = state.value.copy(useAreaPricing = enabled)
        }
    }
