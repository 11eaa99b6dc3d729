/*
 * A no-argument callback that sets the shared confirmReject flag to true; HideRejectConfirmAction
 * sets it false.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

private class ShowRejectConfirmAction(private val confirmReject: MutableState<Boolean>) : Function0<kotlin.Unit> {
    override fun invoke() {
        confirmReject.value = true
    }
}
