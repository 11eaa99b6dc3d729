package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings
import kotlin.jvm.functions.Function1

/**
 * Switch handler for showCollection; typesOn is the enabled-type count captured at construction.
 */
internal class CollectionTypeToggle(private val typesOn: Int,
        private val state: MutableState<AppSettings>
    ) : Function1<Boolean, Unit> {
        override fun invoke(enabled: Boolean) {
            // The last enabled type cannot be switched off
            if (!enabled && typesOn <= 1) return
            state.value = state.value.copy(showCollection = enabled)
        }
    }
