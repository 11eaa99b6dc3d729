/*
 * A no-argument callback like AcceptOrderAction, except that the status text s is fixed at
 * construction and passed to act with the order, scope, busy flag and message state.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.net.OnlineOrder
import kotlinx.coroutines.CoroutineScope

internal class UpdateOrderStatusAction(
    private val s: String,
    private val sel: OnlineOrder,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val msg: MutableState<String>
) : Function0<kotlin.Unit> {
    override fun invoke() {
        act(sel, scope, busy, msg, s)
    }
}
