/*
 * Callback that, when invoked, hands its stored delivery and the shared menuFor state to
 * setDispatchMenuFor.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.net.ActiveDelivery

internal class ActiveMenuSelect(
    private val delivery: ActiveDelivery,
    private val menuFor: MutableState<ActiveDelivery?>,
) : Function0<Unit> {
    override fun invoke() {
        setDispatchMenuFor(menuFor, delivery)
    }
}
