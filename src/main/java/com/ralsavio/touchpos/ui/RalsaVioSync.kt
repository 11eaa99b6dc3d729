/*
 * Runs SyncService.syncNow and puts the string it returns into the info state, replacing the
 * earlier text.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.net.SyncService
import kotlinx.coroutines.CoroutineScope

internal class RalsaVioSync(private val info: MutableState<String>) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        info.value = SyncService.syncNow()
    }
}
