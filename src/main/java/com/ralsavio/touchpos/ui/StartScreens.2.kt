package com.ralsavio.touchpos.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.net.toUri
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.Staff
import kotlinx.coroutines.delay

// ───────────────────────── Root ─────────────────────────
// PIN screen: the admin PIN logs in without a staff member (null), a staff PIN
// logs in as that staff member.
@Composable
fun PinScreen(onLogin: (Staff?) -> Unit) {
    val s by App.settings.collectAsState()
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }

    // Runs again on every change to pin and cancels the previous run. Nothing happens until four
    // digits are entered. A backspace during the 400 ms delay cancels this run, so that pin is not
    // cleared.
    LaunchedEffect(pin) {
        if (pin.length < 4) return@LaunchedEffect
        when {
            // The admin PIN is checked before the staff lookup, so a staff member with the same
            // PIN logs in as admin (null).
            pin == s.adminPin -> onLogin(null)
            else -> Db.shared.findStaffByPin(pin)?.let { onLogin(it) } ?: run { error = "Incorrect PIN"; delay(400); pin = "" }
        }
    }

    // Scrollable so the keypad stays reachable on short screens. The keypad alone is 4 × 90 dp
    // keys plus 4 × 12 dp gaps, or 408 dp.
    Box(Modifier.fillMaxSize().background(C.panel), contentAlignment = Alignment.Center) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(s.restaurantName, color = Color.White, fontSize = if (isPhone()) 26.sp else 32.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text("POINT OF SALE", color = C.lightBlue, fontSize = 14.sp, fontFamily = FontFamily.Monospace, letterSpacing = 4.sp)
            Spacer(Modifier.height(32.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // One dot per possible digit. A dot is filled once that many digits have been
                // entered.
                repeat(4) { i ->
                    Box(Modifier.size(18.dp).clip(CircleShape).background(if (i < pin.length) C.blue else Color.White.copy(0.2f)))
                }
            }
            // The fixed height keeps the keypad from shifting when the error text appears or is
            // cleared.
            Text(error, color = C.red, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp).height(20.dp))

            Spacer(Modifier.height(16.dp))
            // The empty bottom-left key is a transparent, unclickable placeholder that keeps "0"
            // under "8".
            val keys = listOf(listOf("1","2","3"), listOf("4","5","6"), listOf("7","8","9"), listOf("","0","⌫"))
            keys.forEach { row: List<String> ->
                Row(Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { k: String ->
                        Box(Modifier.size(90.dp).clip(RoundedCornerShape(16.dp))
                            .background(if (k.isEmpty()) Color.Transparent else Color.White.copy(0.08f))
                            .clickable(enabled = k.isNotEmpty()) {
                                // Any key press hides the previous error.
                                error = ""
                                // Backspace on an empty pin stays empty. Digits are ignored once
                                // four are entered, which is what triggers the check above.
                                if (k == "⌫") pin = pin.dropLast(1) else if (pin.length < 4) pin += k
                            },
                            contentAlignment = Alignment.Center
                        ) { Text(k, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.SemiBold) }
                    }
                }
            }
            // The hint is shown only while the admin PIN is still "0000".
            if (s.adminPin == "0000") Text("Default admin PIN: 0000", color = Color.White.copy(0.3f), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

@Composable
internal fun LicenseGatePopup(title: String, message: String) {
    // Cannot be dismissed: back key and tap-outside are disabled; the only action
    // offered is contacting support by email.
    val ctx = LocalContext.current
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        // Dimmed overlay with a fixed-width card
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier.width(480.dp).clip(RoundedCornerShape(28.dp))
                    .background(androidx.compose.ui.graphics.Color(0xFFF4F3F3))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(title, color = C.text, fontSize = 18.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
                Text(message, color = C.text, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
                Text(
                    "Email support@vendor.example",
                    color = Color(0xFF1A73E8), fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable {
                        // SENDTO with a mailto URI limits the chooser to email apps. The subject
                        // and body go in as encoded query parameters.
                        ctx.startActivity(Intent(
                            Intent.ACTION_SENDTO, "mailto:${Permissions.SUPPORT_EMAIL}".toUri()
                                .buildUpon()
                                .appendQueryParameter("subject", "TouchPOS Solo license support")
                                .appendQueryParameter(
                                    "body",
                                    "My license key:\n\nMy devices and their device IDs:\n",
                                )
                                .build(),
                        ))
                    }.padding(8.dp),
                )
            }
        }
    }
}
/**
 * The amount field appears only when amountLabel is non-null. A null amount shows as empty, and a
 * null onAmount makes the field ignore edits. Unlike LicenseGatePopup, back and tap-outside both
 * call onDismiss.
 */
@Composable
private fun CorrectionDialogUi(title: String, reason: String, onReason: (String) -> Unit, amountLabel: String?, amount: String?, onAmount: ((String) -> Unit)?, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Dimmed overlay with the same card dimensions as LicenseGatePopup
    Dialog(onDismissRequest = onDismiss) {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
            Column(Modifier.width(480.dp).clip(RoundedCornerShape(28.dp))
                .background(C.panel2).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(title, color = C.text, fontSize = 18.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
                SkinTextField(value = reason, onValueChange = onReason, label = "Reason", modifier = Modifier.fillMaxWidth())
                if (amountLabel != null) {
                    SkinTextField(value = amount ?: "", onValueChange = onAmount ?: {}, label = amountLabel, modifier = Modifier.fillMaxWidth())
                }
                // Equal weights give Cancel and Apply half the row each.
                Row(Modifier.padding(top = 24.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.weight(1f).clip(androidx.compose.foundation.shape.CircleShape).background(Color(0xFF131618)), contentAlignment = Alignment.Center) {
                        TextButton(onClick = onDismiss) { Text("Cancel", color = C.text) }
                    }
                    Box(Modifier.weight(1f).clip(androidx.compose.foundation.shape.CircleShape).background(Color(0xFF0B57D0)), contentAlignment = Alignment.Center) {
                        TextButton(onClick = onConfirm) { Text("Apply", color = androidx.compose.ui.graphics.Color.White) }
                    }
                }
            }
        }
    }
}
