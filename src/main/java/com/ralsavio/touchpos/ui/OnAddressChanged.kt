/*
 * A one-argument callback that writes each new text value straight into the shared address state.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

private class OnAddressChanged(private val address: MutableState<String>) : Function1<String, kotlin.Unit> {
    override fun invoke(it: String) {
        address.value = it
    }
}
