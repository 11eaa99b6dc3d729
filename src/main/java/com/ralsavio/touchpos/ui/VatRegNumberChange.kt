/*
 * Stores the VAT registration text as typed into a copy of the shared settings, with no format
 * check.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings
import kotlin.jvm.functions.Function1

internal class VatRegNumberChange(
        private val state: MutableState<AppSettings>
    ) : Function1<String, Unit> {
        override fun invoke(it: String) {
            state.value = state.value.copy(vatRegNumber = it)
        }
    }
