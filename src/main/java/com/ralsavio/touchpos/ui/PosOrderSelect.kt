/*
 * Callback that, when invoked, passes setDispatchPending a DispatchTarget.Pos built from its
 * stored order, along with the shared pending state.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.OrderSummary

internal class PosOrderSelect(
    private val order: OrderSummary,
    private val pending: MutableState<DispatchTarget?>,
) : Function0<Unit> {
    override fun invoke() {
        setDispatchPending(pending, DispatchTarget.Pos(order))
    }
}
