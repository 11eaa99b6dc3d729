/*
 * Opens the cash drawer by launching PrintService.openCashDrawer in the given coroutine scope with
 * the current app settings, so the caller does not block.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Staff
import com.ralsavio.touchpos.print.PrintService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenCashDrawerAction(
    private val scope: CoroutineScope,
    private val staffDelegate: State<Staff?>,
    private val toastDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
        // Uses the current staff member's name, or "Admin" when there is none; a non-null result
        // is shown as a toast message.
        val s = PrintService.openCashDrawer(App.settings.value, staffDelegate.value?.name ?: "Admin")
        if (s != null) toastDelegate.value = s } }
}
