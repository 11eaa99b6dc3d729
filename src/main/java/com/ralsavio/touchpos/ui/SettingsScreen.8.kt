package com.ralsavio.touchpos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.data.AppSettings
import com.ralsavio.touchpos.net.LicenseService
import com.ralsavio.touchpos.net.LicenseStatus
import kotlinx.coroutines.launch

// Things a till operator can tune without seeing any code.

// ── RalsaVio settings — licence, restaurant link, online orders and sync. ──

@Composable
private fun RalsaVioSettings(settings: AppSettings, set: (AppSettings) -> Unit, save: (String) -> Unit) {
    val status by LicenseService.status.collectAsState()
    // This scope is cancelled when the screen leaves composition, so a check still running then
    // never updates `info`.
    val scope = rememberCoroutineScope()
    // One message line shared by both buttons. Whichever coroutine finishes last leaves its text.
    var info by remember { mutableStateOf("") }

    SectionTitle("Licence")
    Column(
        Modifier.clip(RoundedCornerShape(8.dp)).background(C.card).padding(16.dp)
    ) {
        // An empty stored key shows the placeholder instead of a blank line.
        val stored = LicenseService.getStoredKey().ifEmpty { "No licence on this till" }
        Text(stored, color = Color.White, fontSize = 18.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
        // Copied into a local val so the `is` branches below can smart-cast; the delegated
        // `status` property can't be smart-cast.
        val state = status
        // A non-zero `offlineUntil` is read as epoch milliseconds and wins over day counts. A day
        // count is shown only for 1..30, so 0 or more than 30 shows plain "Active".
        Text(when (state) {
            is LicenseStatus.Valid -> if (state.offlineUntil > 0) {
                "Active — offline (no internet), works until " +
                    java.text.SimpleDateFormat("EEE d MMM HH:mm", java.util.Locale.UK)
                        .format(java.util.Date(state.offlineUntil))
            } else {
                "Active" + if (state.daysRemaining in 1..30) " — ${state.daysRemaining} days left" else ""
            }
            is LicenseStatus.TrialActive -> "Free trial — ${state.daysRemaining} days left"
            is LicenseStatus.Invalid -> state.message
            is LicenseStatus.NoInternet -> "Can't reach RalsaVio right now"
            else -> "Checking…"
        }, color = C.green, fontSize = 14.sp)
    }

    SectionTitle("Restaurant link")
    Text(
        if (com.ralsavio.touchpos.net.RestaurantLink.isLinked) {
            "Linked to ${com.ralsavio.touchpos.net.RestaurantLink.subdomain}.ralsavio.net — website orders come in here and till sales go to that restaurant too."
        } else {
            "Not linked to a restaurant. Till sales still go to your TouchPOS Back Office."
        },
        color = C.green, fontSize = 14.sp)
    Spacer(Modifier.height(8.dp))
    SmallButton("CHECK LINK AGAIN", C.blue, onClick = {
        scope.launch {
            info = "Checking…"
            val ok = com.ralsavio.touchpos.net.RestaurantLink.refreshFromServer()
            info = if (ok) {
                "Restaurant link ok."
            } else {
                "Couldn't check RalsaVio right now. If the link has not worked, log in again from the licence screen."
            }
        }
    })

    SectionTitle("Online orders")
    Toggle("Accept new online orders automatically", settings.autoAcceptOnlineOrders,
        { set(settings.copy(autoAcceptOnlineOrders = it)) })
    Toggle("Print the kitchen ticket and receipt when an online order is accepted", settings.printOnlineOrders,
        { set(settings.copy(printOnlineOrders = it)) })
    Spacer(Modifier.height(8.dp))
    // The toggles above only hand a changed copy to `set`. This button is what calls `save`.
    BigButton("SAVE", C.green, modifier = Modifier.width(200.dp), onClick = { save("Saved.") })

    SectionTitle("Sync")
    SmallButton("SEND WAITING ORDERS NOW", C.slate, onClick = {
        scope.launch {
            info = "Sending…"
            // Replaces "Sending…" with whatever message the run returns.
            info = com.ralsavio.touchpos.sync.SyncRunner.runOnce().message
        }
    })
    // An empty `info` hides the line entirely.
    if (info.isNotEmpty()) Text(info, modifier = Modifier.padding(top = 8.dp), color = C.orange, fontSize = 14.sp)
}
