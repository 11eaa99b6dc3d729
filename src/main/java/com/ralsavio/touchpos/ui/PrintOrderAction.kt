/*
 * A no-argument callback that launches a coroutine in the given scope to call
 * OnlineOrdersService.print on the held order, returning without waiting for it.
 */
package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.net.OnlineOrder
import com.ralsavio.touchpos.net.OnlineOrdersService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PrintOrderAction(private val scope: CoroutineScope, private val sel: OnlineOrder) : Function0<kotlin.Unit> {
    override fun invoke() {
        scope.launch { OnlineOrdersService.print(sel) }
    }
}
