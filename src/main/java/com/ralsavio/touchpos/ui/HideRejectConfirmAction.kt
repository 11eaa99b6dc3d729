/*
 * A no-argument callback that sets the shared confirmReject flag to false; ShowRejectConfirmAction
 * sets it true.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

private class HideRejectConfirmAction(private val confirmReject: MutableState<Boolean>) : Function0<kotlin.Unit> {
    override fun invoke() {
        confirmReject.value = false
    }
}
