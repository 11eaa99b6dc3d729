/*
 * Builds the Compose start screens: a licence gate, a four-digit PIN login, and a home screen with
 * order-type tiles and a bar of function buttons, plus two card dialogs. Each screen reads shared
 * flows with collectAsState: settings, current staff, licence, online orders and update state. A
 * change in any of them recomposes the screen. User choices leave through callbacks such as
 * onLogin, onStart, onOpen and onLogout, or through the Start…Action objects handed to buttons.
 * HomeScreen reuses LicenseGate as an overlay during the trial, and on phones lays out its buttons
 * with WrapButtons.
 */
package com.ralsavio.touchpos.ui

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.net.toUri

import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.Screen
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.OrderType
import com.ralsavio.touchpos.data.Staff
import com.ralsavio.touchpos.data.orderTypes
import com.ralsavio.touchpos.net.LicenseService
import com.ralsavio.touchpos.net.LicenseStatus
import com.ralsavio.touchpos.net.OnlineOrdersService
import com.ralsavio.touchpos.update.UpdateState
import com.ralsavio.touchpos.update.UpdateStatus

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Full-screen gate that shows the licence status and asks for the licence key.
 */
@Composable
fun LicenseGate() {
    // The licence status is observed, so the message and the retry button follow every status
    // change made by activateLicense or checkLicenseOnLaunch.
    val status by LicenseService.status.collectAsState()
    // Key and busy flag are held as MutableState objects, not only as delegated vars. The same
    // holders can then be passed to activateLicense, which writes back to them from its coroutine.
    val keyState = remember { mutableStateOf("") }
    var key by keyState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val scope = rememberCoroutineScope()

    // imePadding lifts the content above the on-screen keyboard while the key is being typed.
    Box(
        // Swallows taps so nothing behind the gate receives them.
        Modifier.fillMaxSize().background(Color(0xFF151518))
            .pointerInput(Unit) { detectTapGestures(onTap = {}) }
            .imePadding(),
        contentAlignment = Alignment.Center,
    ) {
        val scroll = rememberScrollState()
        // Width is capped at 480dp and the column scrolls, so the button stays reachable on small
        // screens or with the keyboard open.
        Column(
            Modifier.widthIn(max = 480.dp).verticalScroll(scroll).padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("TouchPOS", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Black)
            Text("by Contoso", color = C.lightBlue, fontSize = 14.sp)
            Spacer(Modifier.height(28.dp))

            // Invalid shows the message it carries. Any status other than the four named here
            // falls through to the generic prompt.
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
            // Each edit is uppercased, so the key reaches activateLicense in upper case whatever
            // the keyboard sends.
            Field("Licence key", key, { key = it.uppercase() })
            Spacer(Modifier.height(16.dp))
            // Disabled while busy or while the key is blank, so a second tap cannot start a
            // parallel activation.
            BigButton(
                if (busy) "Checking…" else "ACTIVATE",
                C.green,
                Modifier.fillMaxWidth(),
                enabled = !busy && key.isNotBlank(),
            ) {
                busy = true
                // Activation runs on App.scope rather than the composition scope, so it is not
                // tied to this composable. HomeScreen removes the gate as soon as the status turns
                // Valid, and this coroutine is not cancelled by that.
                App.scope.launch {
                    // busy returns to false when activateLicense returns; a refusal shows through
                    // the status above.
                    activateLicense(keyState, busyState)
                }
            }
            // Retry is offered only while offline with a stored key.
            if (status is LicenseStatus.NoInternet && LicenseService.isKeyStored()) {
                Spacer(Modifier.height(10.dp))
                BigButton("TRY AGAIN", C.blue, Modifier.fillMaxWidth()) {
                    // The retry uses the composition scope, so it is cancelled if the gate leaves
                    // composition mid-check.
                    scope.launch { checkLicenseOnLaunch() }
                }
            }
            Spacer(Modifier.height(16.dp))
            Text("Enter the licence key from your Contoso account.",
                color = hex("#667EEA"), fontSize = 13.sp)
            Spacer(Modifier.height(28.dp))
        }
    }
}

// ───────────────────────── Root ─────────────────────────
// PIN screen: the admin PIN logs in without a staff member (null), a staff PIN
// logs in as that staff member.
@Composable
fun PinScreen(onLogin: (Staff?) -> Unit) {
    // Settings are observed, so a changed admin PIN or restaurant name applies without leaving the
    // screen.
    val s by App.settings.collectAsState()
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }

    // The effect restarts on every pin change and acts only once four digits are in. A miss shows
    // the error, waits 400 ms, then clears the pin. Pressing backspace during that wait changes
    // pin, which cancels this run before the clear. Example: four wrong digits give "Incorrect
    // PIN", and 400 ms later the dots empty.
    LaunchedEffect(pin) {
        if (pin.length < 4) return@LaunchedEffect
        when {
            // The admin PIN is compared first, so a staff PIN equal to it logs in as admin (null)
            // and the staff lookup is skipped.
            pin == s.adminPin -> onLogin(null)
            else -> Db.shared.findStaffByPin(pin)?.let { onLogin(it) } ?: run { error = "Incorrect PIN"; delay(400); pin = "" }
        }
    }

    Box(Modifier.fillMaxSize().background(C.panel), contentAlignment = Alignment.Center) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(s.restaurantName, color = Color.White, fontSize = if (isPhone()) 26.sp else 32.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text("POINT OF SALE", color = C.lightBlue, fontSize = 14.sp, fontFamily = FontFamily.Monospace, letterSpacing = 4.sp)
            Spacer(Modifier.height(32.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // One dot for each of the four digits; the first pin.length dots are filled.
                repeat(4) { i ->
                    Box(Modifier.size(18.dp).clip(CircleShape).background(if (i < pin.length) C.blue else Color.White.copy(0.2f)))
                }
            }
            // The fixed 20dp height keeps the keypad from shifting when the error appears or is
            // cleared.
            Text(error, color = C.red, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp).height(20.dp))

            Spacer(Modifier.height(16.dp))
            // The empty string keeps 0 in the middle column; that cell is drawn transparent and is
            // not clickable.
            val keys = listOf(listOf("1","2","3"), listOf("4","5","6"), listOf("7","8","9"), listOf("","0","⌫"))
            keys.forEach { row: List<String> ->
                Row(Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { k: String ->
                        Box(Modifier.size(90.dp).clip(RoundedCornerShape(16.dp))
                            .background(if (k.isEmpty()) Color.Transparent else Color.White.copy(0.08f))
                            .clickable(enabled = k.isNotEmpty()) {
                                // Any key clears the error. Digits after the fourth are ignored,
                                // so pin never exceeds four characters. Backspace on an empty pin
                                // leaves it empty.
                                error = ""
                                if (k == "⌫") pin = pin.dropLast(1) else if (pin.length < 4) pin += k
                            },
                            contentAlignment = Alignment.Center
                        ) { Text(k, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.SemiBold) }
                    }
                }
            }
            // The hint is shown only while the admin PIN still equals the literal it prints.
            if (s.adminPin == "0000") Text("Default admin PIN: 0000", color = Color.White.copy(0.3f), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

@Composable
internal fun LicenseGatePopup(title: String, message: String) {
    // Cannot be dismissed: back key and tap-outside are disabled; the only action
    // offered is contacting support by email.
    val ctx = LocalContext.current
    // usePlatformDefaultWidth = false lets the dialog window span the screen, so the Box below
    // draws its own dimming behind the 480dp card. onDismissRequest is empty, so a dismiss request
    // changes nothing.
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
                        // ACTION_SENDTO with a mailto: URI addresses apps that handle mail.
                        // Subject and body are added as query parameters, which mail apps read to
                        // prefill the message. The body has blank slots for the key and the device
                        // IDs.
                        ctx.startActivity(Intent(
                            Intent.ACTION_SENDTO, "mailto:${Support.EMAIL}".toUri()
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
 * The amount field appears only when amountLabel is non-null. A null amount then shows as empty,
 * and a null onAmount makes edits do nothing. Default DialogProperties are kept, so dismiss
 * requests such as back call onDismiss. Apply only calls onConfirm; reason and amount are not
 * checked here.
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
                // Cancel and Apply share the row in two equal-weight halves.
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

@Composable
fun HomeScreen(onStart: (OrderType) -> Unit, onOpen: (Screen) -> Unit, onLogout: () -> Unit) {
    val settings by App.settings.collectAsState()
    val me by App.currentStaff.collectAsState()
    val license by LicenseService.status.collectAsState()
    val onlineOrders by OnlineOrdersService.orders.collectAsState()
    // Only pending online orders are counted; a non-zero count is added to the ONLINE label and
    // switches its colour.
    val pendingOnline = onlineOrders.count { it.isPending }
    // now starts at composition time and is replaced by the ticker below.
    var now by remember { mutableStateOf(Date()) }
    var licenceOpen by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val updateState by UpdateStatus.state.collectAsState()
    // The screen must be hosted in a ComponentActivity, or this cast throws; the activity is
    // passed to the update actions.
    val activity = LocalContext.current as ComponentActivity
    // Ticks every second while the screen is composed and stops when the effect is cancelled on
    // leaving. Only minutes are shown, so a new minute appears within a second.
    LaunchedEffect(Unit) { while (true) { now = Date(); delay(1000) } }
    // Non-admin staff only get the screens they were explicitly granted
    val restricted = me != null && !me!!.isAdmin
    // me is a delegated State property, so Kotlin cannot smart-cast it, hence !!. It is reached
    // only when restricted is true, which requires me to be non-null. A null me (admin PIN) or an
    // admin staff member gets both screens.
    val canSettings = !restricted || me!!.canAccessSettings
    val canReports = !restricted || me!!.canAccessReports
    val phone = isPhone()

    // Kept as a lambda so the same tiles go into a Column on phones and a Row otherwise; tile
    // order follows settings.orderTypes().
    val tiles: @Composable () -> Unit = {
        settings.orderTypes().forEach { type ->
            when (type) {
                // Order types returned by settings.orderTypes() that are not matched here get no
                // tile.
                OrderType.EAT_IN -> OrderTypeTile("EAT IN", "Dine at table", Icons.Filled.Restaurant, hex("#2E7D32"), phone) { onStart(type) }
                OrderType.COLLECTION -> OrderTypeTile("COLLECTION", "Pick up", Icons.Filled.ShoppingBag, hex("#E65100"), phone) { onStart(type) }
                OrderType.DELIVERY -> OrderTypeTile("DELIVERY", "Home delivery", Icons.Filled.DeliveryDining, hex("#1565C0"), phone) { onStart(type) }
                else -> {}
            }
        }
    }
    // The UPDATE button appears only in the Available, Downloading and NeedsPermission states.
    // While downloading, its click does nothing.
    val buttons: @Composable () -> Unit = {
        if (license is LicenseStatus.TrialActive) BottomButton("LICENCE", Icons.Filled.Key, hex("#5C3317")) { licenceOpen = true }
        when (val us = updateState) {
            is UpdateState.Available -> BottomButton("UPDATE", Icons.Filled.SystemUpdate, C.accent, StartUpdateAction(activity))
            is UpdateState.Downloading -> BottomButton("UPDATING ${us.percent}%", Icons.Filled.SystemUpdate, C.accent) {}
            // Matched by equality rather than by type, like an object without fields.
            UpdateState.NeedsPermission -> BottomButton("ALLOW, THEN UPDATE", Icons.Filled.SystemUpdate, C.accent, StartUpdateAltAction(activity))
            else -> {}
        }
        if (canSettings) BottomButton("SETTINGS", Icons.Filled.Settings, C.slate, StartSettingsAction(onOpen))
        if (canReports) BottomButton("REPORTS", Icons.Filled.BarChart, hex("#1565C0"), StartReportsAction(onOpen))
        BottomButton("DISPATCH", Icons.Filled.DirectionsCar, hex("#2E7D32"), StartDispatchAction(onOpen))
        BottomButton("MAP", Icons.Filled.Map, hex("#1565C0"), StartMapAction(onOpen))
        BottomButton("ORDERS", Icons.AutoMirrored.Filled.ListAlt, hex("#4A235A"), StartOrdersAction(onOpen))
        BottomButton("ONLINE" + if (pendingOnline > 0) "  ($pendingOnline)" else "", Icons.Filled.Public, if (pendingOnline > 0) C.accent else hex("#00695C"), StartOnlineAction(onOpen))
        BottomButton("DRAWER", Icons.Filled.Inventory2, C.slate, StartOpenCashDrawerAction(scope, rememberUpdatedState(me)))
    }

    Column(Modifier.fillMaxSize().background(C.bg2)) {
        // The top bar shrinks padding and fonts on phones; the restaurant name takes the leftover
        // width and ends in an ellipsis when too long.
        Row(Modifier.fillMaxWidth().background(C.panel2).padding(horizontal = if (phone) 12.dp else 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.clip(RoundedCornerShape(6.dp)).background(C.accent).padding(horizontal = 10.dp, vertical = 4.dp), contentAlignment = Alignment.TopStart) { Text("POS", color = Color.White, fontSize = if (phone) 15.sp else 18.sp, fontWeight = FontWeight.Black) }
            Spacer(Modifier.width(if (phone) 8.dp else 12.dp))
            Text(settings.restaurantName, Modifier.weight(1f), color = Color.White, fontSize = if (phone) 16.sp else 22.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // Locale.UK fixes the output to 24-hour time and English day and month names, whatever
            // the device locale.
            Text(SimpleDateFormat("HH:mm", Locale.UK).format(now), color = Color.White, fontSize = if (phone) 17.sp else 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(if (phone) 10.dp else 20.dp))
            // Tapping the name chip calls onLogout; with no staff member (admin login) it reads
            // "Admin".
            Box(Modifier.clip(RoundedCornerShape(6.dp)).background(hex("#3A3A41")).clickable(onClick = onLogout).padding(horizontal = 12.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(me?.name ?: "Admin", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp)); Icon(Icons.AutoMirrored.Filled.ExitToApp, null, Modifier.size(18.dp), tint = C.muted)
                }
            }
            Spacer(Modifier.width(if (phone) 8.dp else 16.dp)); Text("v1.43", color = C.muted, fontSize = if (phone) 12.sp else 14.sp, fontWeight = FontWeight.Bold)
        }
        // On phones the middle area scrolls and is padded. Otherwise it is centred vertically
        // without scrolling in the height left by weight(1f).
        Column(Modifier.weight(1f).fillMaxWidth().then(if (phone) Modifier.verticalScroll(rememberScrollState()).padding(16.dp) else Modifier), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Text(SimpleDateFormat("HH:mm", Locale.UK).format(now), color = Color.White, fontSize = if (phone) 64.sp else 96.sp, fontWeight = FontWeight.Bold, lineHeight = if (phone) 66.sp else 98.sp)
            Text(SimpleDateFormat("EEEE d MMMM yyyy", Locale.UK).format(now), color = C.muted, fontSize = if (phone) 20.sp else 30.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Text("SELECT ORDER TYPE", Modifier.padding(top = if (phone) 16.dp else 24.dp, bottom = if (phone) 14.dp else 20.dp), color = hex("#546E7A"), fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            if (phone) Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) { tiles() }
            else Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) { tiles() }
        }
        // Phones wrap the buttons onto several centred lines; larger screens keep one line that
        // scrolls sideways when it overflows.
        if (phone) Box(Modifier.fillMaxWidth().background(C.panel2).padding(10.dp), contentAlignment = Alignment.Center) { WrapButtons(buttons) }
        else Row(Modifier.fillMaxWidth().background(C.panel2).horizontalScroll(rememberScrollState()).padding(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.Top) { buttons() }
    }
    // Once the licence turns Valid the overlay closes by itself.
    LaunchedEffect(license) { if (license is LicenseStatus.Valid) licenceOpen = false }
    // The overlay is emitted after the main column. CLOSE in the top-right corner hides it without
    // changing the licence status.
    if (licenceOpen) {
        Box(Modifier.fillMaxSize()) {
            LicenseGate()
            Box(Modifier.align(Alignment.TopEnd).padding(16.dp)) {
                SmallButton("CLOSE") { licenceOpen = false }
            }
        }
    }
}

/**
 * Tile for picking an order type. With phone it is a full-width band at least 104dp high, otherwise
 * a card 240dp wide and at least 200dp high; a tap anywhere on it calls onClick.
 */
@Composable
private fun OrderTypeTile(
    title: String,
    desc: String,
    icon: ImageVector,
    color: Color,
    phone: Boolean = false,   // true (Phone) = breites Band mit Icon+Text nebeneinander
    onClick: () -> Unit
) {
    // Tiles have only a minimum height, so a long description makes a tile taller rather than
    // wider.
    if (phone) {
        // Padding comes after clickable, so taps on the padded edge still call onClick. clip
        // before background and clickable keeps colour and ripple inside the rounded shape.
        Row(Modifier.fillMaxWidth().heightIn(min = 104.dp).clip(RoundedCornerShape(16.dp))
            .background(color).clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(44.dp), tint = Color.White)
            Spacer(Modifier.width(18.dp))
            Column {
                Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
                Text(desc, color = Color.White.copy(0.75f), fontSize = 14.sp)
            }
        }
    } else {
        // The fixed 240dp width keeps tiles the same width in the row, whatever their text.
        Column(Modifier.width(240.dp).heightIn(min = 200.dp).clip(RoundedCornerShape(16.dp))
            .background(color).clickable(onClick = onClick).padding(16.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, null, Modifier.size(56.dp), tint = Color.White)
            Text(title, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 12.dp))
            Text(desc, color = Color.White.copy(0.75f), fontSize = 14.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 4.dp))
        }
    }
}

@Composable
private fun BottomButton(label: String, icon: ImageVector, color: Color, onClick: () -> Unit) {
    // isPhone() is checked in each button, so the corner radius and size follow the device without
    // being passed in. Phones wrap the buttons onto several lines, so they get the smaller size.
    val phone = isPhone()
    // Phones get rounder corners than the flatter bar on larger screens.
    val shape = if (phone) RoundedCornerShape(14.dp) else RoundedCornerShape(6.dp)
    // Same modifier order as the tiles: the ripple is clipped to the shape and the padding is part
    // of the tap area.
    Row(
        Modifier.clip(shape).background(color)
            .clickable(onClick = onClick).padding(horizontal = if (phone) 16.dp else 22.dp, vertical = if (phone) 12.dp else 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = hex("#ECEFF1"), modifier = Modifier.size(if (phone) 18.dp else 26.dp))
        Spacer(Modifier.width(if (phone) 8.dp else 10.dp))
        Text(label, color = hex("#ECEFF1"), fontSize = if (phone) 14.sp else 17.sp, fontWeight = FontWeight.Black)
    }
}

/** Buttons zeilenweise umbrechen statt zu quetschen: passt ein Button nicht mehr in die
 *  aktuelle Zeile, beginnt eine neue Zeile. */
@Composable
private fun WrapButtons(content: @Composable () -> Unit) {
    // The same gap is used between buttons in a row and between rows.
    val spacing = 8.dp
    // Converted once to whole pixels, since the measure policy works in px.
    val gapPx = with(LocalDensity.current) { spacing.roundToPx() }
    // The policy is remembered per gapPx, so it is rebuilt only when density changes the gap.
    val policy = remember(gapPx) {
        // Each child is measured with minWidth 0 but the parent's maxWidth, so no child is wider
        // than a row.
        MeasurePolicy { measurables, constraints ->
            val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0)) }
            // rows starts with one empty row, so rows.last() always exists. With no children the
            // result is one empty row of height 0.
            val rows = mutableListOf(mutableListOf<Placeable>())
            var rowWidth = 0
            // A child starts a new row only if the current row already holds one and gap plus
            // width would pass maxWidth. The first child of a row never wraps. Example with
            // maxWidth 300, gap 8 and widths 120, 120, 100: 120, then 120+8+120 = 248, then
            // 248+8+100 = 356 > 300, so 100 opens row two.
            placeables.forEach { p ->
                if (rows.last().isNotEmpty() && rowWidth + gapPx + p.width > constraints.maxWidth) { rows.add(mutableListOf()); rowWidth = 0 }
                // The gap counts only between buttons, never before the first one in a row.
                rowWidth += (if (rows.last().isEmpty()) 0 else gapPx) + p.width
                rows.last().add(p)
            }
            // Each row is as tall as its tallest button; an empty row counts as 0.
            val rowHeights = rows.map { r -> r.maxOfOrNull { it.height } ?: 0 }
            // Gaps fall only between rows. Example: rows 44 and 40 high with gap 8 give 44+40+8 =
            // 92.
            val totalH = rowHeights.sum() + gapPx * (rows.size - 1).coerceAtLeast(0)
            // Width is always the full maxWidth, however narrow the rows are; each row is centred
            // in it.
            layout(constraints.maxWidth, totalH, placementBlock = PlaceWrappedRows(rows, gapPx, constraints, rowHeights))
        }
    }
    // Every child that content emits becomes one measurable, in emission order, so the buttons
    // wrap in the order the buttons lambda lists them.
    Layout(content = content, measurePolicy = policy)
}
