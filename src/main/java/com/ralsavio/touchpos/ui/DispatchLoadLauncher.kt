/*
 * Callback that starts dispatchScreenLoad in a new coroutine of the given scope, passing it the
 * loading flag, the note text and the six list states it holds.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Driver
import com.ralsavio.touchpos.data.OrderSummary
import com.ralsavio.touchpos.net.ActiveDelivery
import com.ralsavio.touchpos.net.PoolDelivery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DispatchLoadLauncher(
    private val scope: CoroutineScope,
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
        // launch returns without waiting, so invoke finishes while the load runs in the scope;
        // every call starts another coroutine.
        scope.launch {
            dispatchScreenLoad(loading, note, drivers, onlineActive, onlinePool, onlineDelivered, posOrders, posDelivered)
        }
    }
}
