/*
 * Stores receipt footer text in the shared settings exactly as received, including an empty
 * string.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings
import kotlin.jvm.functions.Function1

internal class ReceiptFooterChange(
        private val state: MutableState<AppSettings>
    ) : Function1<String, Unit> {
        override fun invoke(it: String) {
            // No trimming or length limit is applied before the copy.
            state.value = state.value.copy(receiptFooter = it)
        }
    }
