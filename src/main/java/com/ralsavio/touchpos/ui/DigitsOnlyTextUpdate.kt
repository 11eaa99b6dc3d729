/*
 * Filters admin PIN input so the shared settings only take strings of at most four digits.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings
import kotlin.jvm.functions.Function1

internal class DigitsOnlyTextUpdate(
        private val state: MutableState<AppSettings>
    ) : Function1<String, Unit> {
        override fun invoke(it: String) {
            // Accepts up to four digits only
            if (it.length <= 4 && it.all { c -> c.isDigit() }) {
                // Input such as "12a" or "12345" is dropped, while "" passes both checks and is
                // stored.
                state.value = state.value.copy(adminPin = it)
            }
        }
    }
