/*
 * Invoking it launches a coroutine in the given scope that asks PrintService to open the cash
 * drawer. The call passes the current app settings and a staff name.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.State

import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Staff
import com.ralsavio.touchpos.print.PrintService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StartOpenCashDrawerAction(
    private val scope: CoroutineScope,
    private val staffState: State<Staff?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Settings and staff are read when the coroutine body runs. With no staff present, the
            // name "Admin" is used.
            PrintService.openCashDrawer(App.settings.value, staffState.value?.name ?: "Admin")
        }
    }
}
