/*
 * A no-argument callback that sets the shared showDetail flag to false whenever it is invoked.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

private class HideOrderDetailAction(private val showDetail: MutableState<Boolean>) : Function0<kotlin.Unit> {
    override fun invoke() {
        showDetail.value = false
    }
}
