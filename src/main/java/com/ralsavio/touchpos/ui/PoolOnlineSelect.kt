/*
 * Callback that hands setDispatchPending a PoolOnline target wrapping its pool delivery, without
 * passing anything to the menu state.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.net.PoolDelivery

internal class PoolOnlineSelect(
    private val delivery: PoolDelivery,
    private val pending: MutableState<DispatchTarget?>,
) : Function0<Unit> {
    override fun invoke() {
        setDispatchPending(pending, DispatchTarget.PoolOnline(delivery))
    }
}
