/*
 * Launches a menu sync in the given coroutine scope whenever invoked, then puts the string the
 * sync returns into the shared message state.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.net.MenuSyncService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs a menu sync and shows its result message.
internal class MenuSyncAction(
    private val scope: CoroutineScope,
    private val msg: MutableState<String>,
) : () -> Unit {
    override fun invoke() = launchSync()

    private fun launchSync() {
        // Each call launches a separate coroutine, and nothing here blocks overlapping syncs.
        scope.launch {
            val result = MenuSyncService.syncNow()
            writeMsg(msg, result)
        }
    }
}

@Suppress("NOTHING_TO_INLINE")
private inline fun writeMsg(state: MutableState<String>, value: String) {
    state.value = value
}
