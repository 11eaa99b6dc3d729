package com.ralsavio.touchpos.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.ralsavio.touchpos.data.SettingsRepository
import com.ralsavio.touchpos.net.OnlineOrdersService
import kotlinx.coroutines.launch

@Composable
fun OnlineOrdersScreen() {
    val scope = rememberCoroutineScope()
    val orders by OnlineOrdersService.orders.collectAsState()
    val settings by SettingsRepository.settings.collectAsState()
    var selectedId by remember { mutableStateOf<Int?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }

    // Recomputed on each recomposition, so this is null when nothing is selected or the selected
    // id has left the latest orders list.
    val o = orders.firstOrNull { it.id == selectedId }

    // Sends a status change for the selected order; the service's reply
    // (or an empty string) becomes the screen message.
    fun act(status: String) {
        if (o == null) return
        // Set before launching, so busy stays true until the reply arrives.
        busy = true
        // This scope is cancelled when the screen leaves composition.
        scope.launch {
            message = OnlineOrdersService.updateStatus(o, status) ?: ""
            busy = false
        }
    }

    var showOrderDialog by remember { mutableStateOf(false) }
}
