package com.ralsavio.touchpos.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.Screen
import com.ralsavio.touchpos.data.OrderType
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

@Composable
fun HomeScreen(onStart: (OrderType) -> Unit, onOpen: (Screen) -> Unit, onLogout: () -> Unit) {
    val settings by App.settings.collectAsState()
    val me by App.currentStaff.collectAsState()
    val license by LicenseService.status.collectAsState()
    val onlineStaff by OnlineOrdersService.orders.collectAsState()
    // Only pending online orders are counted. A non-zero count adds "(n)" to the ONLINE label and
    // switches it to the accent colour.
    val pendingOnline = onlineStaff.count { it.isPending }
    var now by remember { mutableStateOf(Date()) }
    var licenceOpen by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val updateState by UpdateStatus.state.collectAsState()
    // The cast throws if the context is not a ComponentActivity, so this screen can only be hosted
    // directly in one.
    val activity = LocalContext.current as ComponentActivity
    // Keyed on Unit, so one loop runs for as long as this screen is composed and is cancelled when
    // it leaves. Each tick replaces now, which redraws both clocks about once a second.
    LaunchedEffect(Unit) { while (true) { now = Date(); delay(1000) } }
    // Non-admin staff only get the screens they were explicitly granted
    val restricted = me != null && !me!!.isAdmin
    // With no staff signed in, restricted is false and every screen is shown. The !! is only
    // reached when restricted is true, which already requires me to be non-null.
    val canSettings = !restricted || me!!.canAccessSettings
    val canReports = !restricted || me!!.canAccessReports
    val phone = isPhone()

    // The tiles and buttons are kept as composable lambdas so the same content can be placed in a
    // Column on phones or a Row on larger screens.
    val tiles: @Composable () -> Unit = {
        orderTypes(settings).forEach { type ->
            when (type) {
                // Order types returned by orderTypes(settings) that are not matched here get no
                // tile.
                OrderType.EAT_IN -> OrderTypeTile("EAT IN", "Dine at table", Icons.Filled.Restaurant, hex("#2E7D32"), phone) { onStart(type) }
                OrderType.COLLECTION -> OrderTypeTile("COLLECTION", "Pick up", Icons.Filled.ShoppingBag, hex("#E65100"), phone) { onStart(type) }
                OrderType.DELIVERY -> OrderTypeTile("DELIVERY", "Home delivery", Icons.Filled.DeliveryDining, hex("#1565C0"), phone) { onStart(type) }
                else -> {}
            }
        }
    }
    // The UPDATE button appears only in the Available, Downloading and NeedsPermission states.
    // While downloading, its click does nothing. The drawer toast shows only when testNoSale
    // returns true, and "Staff" stands in for a missing staff name.
    val buttons: @Composable () -> Unit = {
        if (license is LicenseStatus.TrialActive) BottomButton("LICENCE", Icons.Filled.Key, hex("#5C3317")) { licenceOpen = true }
        when (val us = updateState) {
            is UpdateState.Available -> BottomButton("UPDATE", Icons.Filled.SystemUpdate, C.accent) { UpdateCheck.downloadAndInstall(activity, us.version, us.url) }
            is UpdateState.Downloading -> BottomButton("UPDATING ${us.percent}%", Icons.Filled.SystemUpdate, C.accent) {}
            UpdateState.NeedsPermission -> BottomButton("ALLOW, THEN UPDATE", Icons.Filled.SystemUpdate, C.accent) { UpdateCheck.openInstallPermission(activity) }
            else -> {}
        }
        if (canSettings) BottomButton("SETTINGS", Icons.Filled.Settings, C.slate) { onOpen(Screen.Settings) }
        if (canReports) BottomButton("REPORTS", Icons.Filled.BarChart, hex("#1565C0")) { onOpen(Screen.Reports) }
        BottomButton("DISPATCH", Icons.Filled.DirectionsCar, hex("#2E7D32")) { onOpen(Screen.Dispatch) }
        BottomButton("MAP", Icons.Filled.Map, hex("#1565C0")) { onOpen(Screen.DeliveryMap) }
        BottomButton("ORDERS", Icons.AutoMirrored.Filled.ListAlt, hex("#4A235A")) { onOpen(Screen.OrdersList) }
        BottomButton("ONLINE" + if (pendingOnline > 0) "  ($pendingOnline)" else "", Icons.Filled.Public, if (pendingOnline > 0) C.accent else hex("#00695C")) { onOpen(Screen.OnlineOrders) }
        BottomButton("DRAWER", Icons.Filled.Inventory2, C.slate) { scope.launch { if (App.printer.testNoSale(me?.name ?: "Staff")) App.toast("Drawer opened") } }
    }

    Column(Modifier.fillMaxSize().background(C.bg2)) {
        Row(Modifier.fillMaxWidth().background(C.panel2).padding(horizontal = if (phone) 12.dp else 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.clip(RoundedCornerShape(6.dp)).background(C.accent).padding(horizontal = 10.dp, vertical = 4.dp), contentAlignment = Alignment.TopStart) { Text("POS", color = Color.White, fontSize = if (phone) 15.sp else 18.sp, fontWeight = FontWeight.Black) }
            Spacer(Modifier.width(if (phone) 8.dp else 12.dp))
            Text(settings.restaurantName, Modifier.weight(1f), color = Color.White, fontSize = if (phone) 16.sp else 22.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text(SimpleDateFormat("HH:mm", Locale.UK).format(now), color = Color.White, fontSize = if (phone) 17.sp else 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(if (phone) 10.dp else 20.dp))
            Box(Modifier.clip(RoundedCornerShape(6.dp)).background(hex("#3A3A41")).clickable(onClick = onLogout).padding(horizontal = 12.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // When no staff member is signed in, "Admin" is shown, matching the full
                    // access given by canSettings and canReports.
                    Text(me?.name ?: "Admin", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp)); Icon(Icons.AutoMirrored.Filled.ExitToApp, null, Modifier.size(18.dp), tint = C.muted)
                }
            }
            Spacer(Modifier.width(if (phone) 8.dp else 16.dp)); Text("v1.43", color = C.muted, fontSize = if (phone) 12.sp else 14.sp, fontWeight = FontWeight.Bold)
        }
        // weight(1f) takes the height left between the header and the bottom bar. Only phones
        // scroll here; on larger screens the content is centred and can overflow.
        Column(Modifier.weight(1f).fillMaxWidth().then(if (phone) Modifier.verticalScroll(rememberScrollState()).padding(16.dp) else Modifier), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            // Locale.UK fixes 24-hour time and English weekday and month names, whatever the
            // device language.
            Text(SimpleDateFormat("HH:mm", Locale.UK).format(now), color = Color.White, fontSize = if (phone) 64.sp else 96.sp, fontWeight = FontWeight.Bold, lineHeight = if (phone) 66.sp else 98.sp)
            Text(SimpleDateFormat("EEEE d MMMM yyyy", Locale.UK).format(now), color = hex("#B0BEC5"), fontSize = if (phone) 20.sp else 30.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Text("SELECT ORDER TYPE", Modifier.padding(top = if (phone) 16.dp else 24.dp, bottom = if (phone) 14.dp else 20.dp), color = hex("#546E7A"), fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            if (phone) Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) { tiles() }
            else Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) { tiles() }
        }
        // Phones wrap the buttons onto several lines. Larger screens keep one row that scrolls
        // sideways when it does not fit.
        if (phone) Box(Modifier.fillMaxWidth().background(C.panel2).padding(10.dp), contentAlignment = Alignment.Center) { WrapButtons(buttons) }
        else Row(Modifier.fillMaxWidth().background(C.panel2).horizontalScroll(rememberScrollState()).padding(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.Top) { buttons() }
    }
    // Once the licence turns Valid, the overlay closes by itself, so the user does not have to
    // press CLOSE after activating.
    LaunchedEffect(license) { if (license is LicenseStatus.Valid) licenceOpen = false }
    // The overlay is emitted after the main column and fills the same space. CLOSE only hides it
    // and leaves the licence state unchanged.
    if (licenceOpen) {
        Box(Modifier.fillMaxSize()) {
            LicenseGate()
            Box(Modifier.align(Alignment.TopEnd).padding(16.dp)) {
                SmallButton("CLOSE") { licenceOpen = false }
            }
        }
    }
}

@Composable
private fun OrderTypeTile(title: String, desc: String, icon: ImageVector, color: Color, phone: Boolean, onClick: () -> Unit) {
    // Tiles have a fixed width and only a minimum height, so a long description makes a tile
    // taller rather than wider.
    Column(Modifier.width(if (phone) 240.dp else 280.dp).heightIn(min = if (phone) 172.dp else 240.dp).clip(RoundedCornerShape(18.dp)).background(C.panel).clickable(onClick = onClick).padding(horizontal = if (phone) 22.dp else 32.dp, vertical = if (phone) 28.dp else 40.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Icon(icon, null, Modifier.size(if (phone) 46.dp else 56.dp), tint = color); Spacer(Modifier.height(if (phone) 16.dp else 20.dp))
        Text(title, color = Color.White, fontSize = if (phone) 22.sp else 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center); Spacer(Modifier.height(6.dp)); Text(desc, color = C.muted, fontSize = if (phone) 15.sp else 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

@Composable
private fun BottomButton(label: String, icon: ImageVector, color: Color, onClick: () -> Unit) {
    // isPhone() is checked in each button, so the corner radius follows the device without being
    // passed in.
    val shape = if (isPhone()) RoundedCornerShape(14.dp) else RoundedCornerShape(6.dp)
    Row(Modifier.clip(shape).background(color).clickable(onClick = onClick).padding(horizontal = 22.dp, vertical = 18.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(26.dp), tint = Color.White); Spacer(Modifier.width(10.dp)); Text(label, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Black)
    }
}
