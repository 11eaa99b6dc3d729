/*
 * A no-argument callback that first clears confirmReject, closing the reject confirmation, and
 * then hands the order, scope, busy flag and message state to act with "rejected".
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.net.OnlineOrder
import kotlinx.coroutines.CoroutineScope

internal class RejectOrderAction(
    private val confirmReject: MutableState<Boolean>,
    private val sel: OnlineOrder,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val msg: MutableState<String>
) : Function0<kotlin.Unit> {
    override fun invoke() {
        confirmReject.value = false
        act(sel, scope, busy, msg, "rejected")
    }
}
