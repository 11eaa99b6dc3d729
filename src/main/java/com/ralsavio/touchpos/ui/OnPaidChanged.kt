/*
 * A one-argument callback that writes each new text value straight into the shared paid state.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

private class OnPaidChanged(private val paid: MutableState<String>) : Function1<String, kotlin.Unit> {
    override fun invoke(it: String) {
        paid.value = it
    }
}
