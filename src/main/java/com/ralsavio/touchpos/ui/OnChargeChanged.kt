/*
 * A one-argument callback that writes each new text value straight into the shared charge state.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

private class OnChargeChanged(private val charge: MutableState<String>) : Function1<String, kotlin.Unit> {
    override fun invoke(it: String) {
        charge.value = it
    }
}
