package com.ralsavio.touchpos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.net.LicenseService
import com.ralsavio.touchpos.net.LicenseStatus

import kotlinx.coroutines.launch

/**
 * Full-screen gate that shows the licence status and asks for the licence key.
 */
@Composable
fun LicenseGate() {
    // Recomposes whenever the licence status changes, so the message and the retry button follow
    // it.
    val status by LicenseService.status.collectAsState()
    var key by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Box(
        // Swallows taps so nothing behind the gate receives them.
        Modifier.fillMaxSize().background(Color(0xFF151518))
            .pointerInput(Unit) { detectTapGestures(onTap = {}) }
            .imePadding(),
        contentAlignment = Alignment.Center,
    ) {
        // With imePadding on the Box, the keyboard shrinks the area and this scroll keeps the
        // field and button reachable.
        val scroll = rememberScrollState()
        Column(
            Modifier.widthIn(max = 480.dp).verticalScroll(scroll).padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("TouchPOS", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Black)
            Text("by Contoso", color = C.lightBlue, fontSize = 14.sp)
            Spacer(Modifier.height(28.dp))

            val msg = when (val s = status) {
                is LicenseStatus.Checking -> "Checking your licence…"
                is LicenseStatus.TrialExpired ->
                    "Your 14-day free trial has ended. Enter the licence key from your " +
                    "Contoso account to keep using TouchPOS."
                is LicenseStatus.Invalid -> s.message
                is LicenseStatus.NoInternet ->
                    "Can't reach Contoso to check your licence. Check the internet connection."
                else -> "Enter your TouchPOS licence key."
            }
            Text(msg, color = C.muted, fontSize = 15.sp,
                textAlign = TextAlign.Center)

            Spacer(Modifier.height(20.dp))
            // Input is upper-cased on every edit, so the key is always passed to activation in
            // upper case.
            Field("Licence key", key, { key = it.uppercase() })
            Spacer(Modifier.height(16.dp))
            BigButton(
                if (busy) "Checking…" else "ACTIVATE",
                C.green,
                Modifier.fillMaxWidth(),
                enabled = !busy && key.isNotBlank(),
            ) {
                // Set before launching so the button disables at once and a second tap cannot
                // start a parallel activation.
                busy = true
                // Launched in App.scope, not the remembered scope, which would be cancelled when
                // this gate leaves composition.
                App.scope.launch {
                    // busy returns to false only through onResult, so activateLicence must call it
                    // on every outcome or the button stays disabled. A failed attempt clears the
                    // key.
                    activateLicence(key, onResult = { error ->
                        busy = false
                        if (error != null) key = ""
                    })
                }
            }
            // Retry is offered only while offline with a stored key.
            if (status is LicenseStatus.NoInternet && LicenseService.isKeyStored()) {
                Spacer(Modifier.height(10.dp))
                BigButton("TRY AGAIN", C.blue, Modifier.fillMaxWidth()) {
                    // The remembered scope cancels this retry if the gate leaves composition.
                    scope.launch { retryLicenceCheck() }
                }
            }
            Spacer(Modifier.height(16.dp))
            Text("Enter the licence key from your Contoso account.",
                color = hex("#667EEA"), fontSize = 13.sp)
            Spacer(Modifier.height(28.dp))
        }
    }
}
