package com.ralsavio.touchpos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.AppSettings
import com.ralsavio.touchpos.pay.SumUpLaunchers
import com.ralsavio.touchpos.pay.SumUpManager
import com.ralsavio.touchpos.pay.rememberSumUp
import kotlinx.coroutines.delay

@Composable
private fun CardReaderSettings(
    settings: AppSettings,
    set: (AppSettings) -> Unit,
    save: (String) -> Unit,
) {
    // Collected as state, so the login status and buttons recompose whenever the manager's value
    // changes.
    val loggedIn = SumUpManager.loggedIn.collectAsState()
    var note by remember { mutableStateOf("") }
    var noteOk by remember { mutableStateOf(true) }
    // A null error means login succeeded, so the note turns green. Any error text is shown
    // instead, in orange.
    val sumUp: SumUpLaunchers = rememberSumUp { error ->
        noteOk = error == null
        note = error ?: "Logged in to SumUp."
    }
    // Refresh the SumUp login state every two seconds while shown.
    LaunchedEffect(Unit) {
        while (true) {
            // Runs once before the first delay, so the status is fresh as soon as the section
            // appears. The loop stops when the section leaves the screen.
            SumUpManager.refresh()
            delay(2_000)
        }
    }

    SectionTitle("SumUp card reader")
    Text(
        "With a SumUp affiliate key, the CARD button charges the customer's card on your " +
            "SumUp reader (Solo or Air) and only completes the order when the payment goes " +
            "through. Leave it empty if you take cards on a separate machine — CARD then just " +
            "records a card payment.",
        color = C.muted, fontSize = 14.sp,
    )
    Spacer(Modifier.height(10.dp))
    // The key is trimmed on every edit, so leading or trailing spaces are never kept in settings.
    Field(
        label = "Affiliate key (SumUp developer portal → Affiliate keys, app ID " +
            "com.example.touchpos)",
        value = settings.sumupAffiliateKey,
        onChange = { set(settings.copy(sumupAffiliateKey = it.trim())) },
    )
    Spacer(Modifier.height(10.dp))
    BigButton("SAVE", C.green, Modifier.width(200.dp)) { save("Card reader saved.") }

    // Account and reader actions only show once a key is entered and saved.
    if (settings.sumupAffiliateKey.isNotBlank() &&
        App.settings.value.sumupAffiliateKey.isNotBlank()
    ) {
        // The draft key and the saved key must both be non-blank. Clearing the field hides these
        // actions at once, before saving.
        SectionTitle("Account and reader")
        val li = loggedIn.value
        Text(
            if (li) "Logged in to SumUp" else "Not logged in",
            color = if (li) C.green else C.muted,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (li) {
                SmallButton("CARD READER SETTINGS", C.blue) {
                    sumUp.readerPage()
                }
                SmallButton("LOG OUT", C.red.copy(alpha = 0.6f)) {
                    SumUpManager.logout()
                    // Logging out is not an error, so the note shows green.
                    noteOk = true
                    note = "Logged out of SumUp."
                }
            } else {
                SmallButton("LOG IN TO SUMUP", C.blue) { sumUp.login() }
            }
        }
        Text(
            "Connect the reader in CARD READER SETTINGS the first time. The SumUp login " +
                "screen is SumUp's own — your password never goes through TouchPOS.",
            color = C.dim, fontSize = 12.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
    }

    // An empty note means no action has run yet, and no line is shown.
    if (note.isNotEmpty()) {
        Text(
            note, color = if (noteOk) C.green else C.orange, fontSize = 14.sp,
            modifier = Modifier.padding(top = 10.dp),
        )
    }
}
