/*
 * Callback that, when invoked, first passes null to setDispatchMenuFor and then hands
 * setDispatchPending an ActiveOnline target wrapping its stored delivery.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.net.ActiveDelivery

internal class ActiveOnlineSelect(
    private val delivery: ActiveDelivery,
    private val menuFor: MutableState<ActiveDelivery?>,
    private val pending: MutableState<DispatchTarget?>,
) : Function0<Unit> {
    override fun invoke() {
        setDispatchMenuFor(menuFor, null)
        setDispatchPending(pending, DispatchTarget.ActiveOnline(delivery))
    }
}
