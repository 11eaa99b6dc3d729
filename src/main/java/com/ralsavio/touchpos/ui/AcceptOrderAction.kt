/*
 * A no-argument click callback that hands the held order, coroutine scope, busy flag and message
 * state to act with the status "accepted".
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.net.OnlineOrder
import kotlinx.coroutines.CoroutineScope

internal class AcceptOrderAction(
    private val sel: OnlineOrder,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val msg: MutableState<String>
) : Function0<kotlin.Unit> {
    override fun invoke() {
        act(sel, scope, busy, msg, "accepted")
    }
}
