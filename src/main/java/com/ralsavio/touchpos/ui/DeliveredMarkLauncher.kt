/*
 * Callback that passes null to setDispatchMenuFor right away, then launches a coroutine in the
 * given scope. That coroutine calls DispatchService.markDelivered with the delivery's doId, then
 * calls dispatchScreenLoad with the eight shared states.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Driver
import com.ralsavio.touchpos.data.OrderSummary
import com.ralsavio.touchpos.net.ActiveDelivery
import com.ralsavio.touchpos.net.DispatchService
import com.ralsavio.touchpos.net.PoolDelivery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeliveredMarkLauncher(
    private val scope: CoroutineScope,
    private val menuFor: MutableState<ActiveDelivery?>,
    private val delivery: ActiveDelivery,
    private val loading: MutableState<Boolean>,
    private val note: MutableState<String>,
    private val drivers: MutableState<List<Driver>>,
    private val onlineActive: MutableState<List<ActiveDelivery>>,
    private val onlinePool: MutableState<List<PoolDelivery>>,
    private val onlineDelivered: MutableState<List<ActiveDelivery>>,
    private val posOrders: MutableState<List<OrderSummary>>,
    private val posDelivered: MutableState<List<OrderSummary>>,
) : Function0<Unit> {
    override fun invoke() {
        setDispatchMenuFor(menuFor, null)
        scope.launch {
            DispatchService.markDelivered(delivery.doId)
            // Runs only after markDelivered returns in the same coroutine, so the reload always
            // follows the mark; if markDelivered throws, this call is skipped.
            dispatchScreenLoad(loading, note, drivers, onlineActive, onlinePool, onlineDelivered, posOrders, posDelivered)
        }
    }
}
