package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings
import kotlin.jvm.functions.Function1
import kotlin.ranges.coerceIn
import kotlin.text.toIntOrNull

internal class IntTextCoerce(private val state: MutableState<AppSettings>) : Function1<String, Unit> {
        override fun invoke(v: String) {
            // Text that is not an integer, including empty, is ignored; "9" stores 5, "0" stores
            // 1.
            v.toIntOrNull()?.let { state.value = state.value.copy(receiptCopies = it.coerceIn(1, 5)) }
        }
    }
