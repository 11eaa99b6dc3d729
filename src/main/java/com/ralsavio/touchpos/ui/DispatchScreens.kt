package com.ralsavio.touchpos.ui

import android.graphics.drawable.GradientDrawable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.ralsavio.touchpos.data.Driver
import com.ralsavio.touchpos.net.LiveDriver
import kotlinx.coroutines.delay
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * tab must be "add", "update" or "delete"; any other value renders no page, and the delete
 * confirmation below can still appear for a driver picked earlier.
 */
@Suppress("ConfigurationAvoidance")
@Composable
fun DriverManagePage(tab: String, vm: PosViewModel) {
    val drivers by vm.drivers.collectAsState()
    var selected by remember { mutableStateOf<Driver?>(null) }
    var editing by remember { mutableStateOf<Driver?>(null) }
    var adding by remember { mutableStateOf(false) }

    when (tab) {
        "add"    -> DriverFormPage("add", null, { adding = false; vm.load() }, { adding = false })
        "update" -> DriverPickerPage("update", drivers, { editing = it }, vm)
        "delete" -> DriverPickerPage("delete", drivers, { selected = it }, vm)
    }
    // Delete confirm
    selected?.let { d ->
        ConfirmDeleteOverlay(d, { selected = null }) {
            // Clearing selected after the delete call closes the overlay; cancel clears it the
            // same way, so the overlay only shows while a driver is chosen.
            vm.deleteDriver(d.id); selected = null
        }
    }
}

@Suppress("ConfigurationAvoidance")
@Composable
internal fun DriverPickerPage(
    tab: String,
    drivers: List<Driver>,
    onPick: (Driver) -> Unit,
    @Suppress("UNUSED_PARAMETER") vm: PosViewModel
) {
    Row(
        Modifier
            .fillMaxSize()
            .background(C.bg)
    ) {
        // A tap in the list goes through the same onPick as the side column, so both paths behave
        // the same.
        Box(Modifier.weight(1f)) { DriverList(drivers) { onPick(it) } }
        Box(Modifier.fillMaxHeight().background(C.ln).width(1.dp))
        DriverPickColumn(tab, onPick)
    }
}

@Suppress("ConfigurationAvoidance")
@Composable
internal fun DriverPicker(drivers: List<Driver>, onPick: (Driver?) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            item {
                Text("Unassigned", color = C.fg3, fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth().clickable { onPick(null) }.padding(10.dp))
            }
            items(drivers) { d ->
                Text(d.name, color = C.fg, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth().clickable { onPick(d) }.padding(10.dp))
            }
        }
    }
}

@Suppress("ConfigurationAvoidance")
@Composable
fun DriverMapScreen(liveDrivers: List<LiveDriver>) {
    // Keyed on liveDrivers, so a new list instance replaces this state. didFit is not keyed, so a
    // new list never frames the map again.
    var drivers by remember(liveDrivers) { mutableStateOf(liveDrivers) }
    var focused by remember { mutableStateOf<Int?>(null) }
    var didFit by remember { mutableStateOf(false) }

    val mapBox: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize()) {
            // factory builds the MapView once; update runs again whenever drivers or focused
            // change.
            AndroidView(
                factory = { ctx -> MapView(ctx) },
                modifier = Modifier.fillMaxSize(),
                update = { mv ->
                    // Rebuild one marker per driver on every update
                    mv.overlays.removeAll { it is Marker }
                    for (driver in drivers) {
                        mv.overlays.add(Marker(mv).apply {
                            position = GeoPoint(driver.lat, driver.lng)
                            // Centring the anchor puts the dot's middle on the coordinate instead
                            // of the bottom edge.
                            setAnchor(0.5f, 0.5f)
                            title = driver.name
                            // First line is the status, then one numbered line per stop, joined by
                            // "<br>" for the info window. A free driver with one stop (42, "Main
                            // St") gives "Available · <ageText><br>1. #42 Main St".
                            snippet = (listOf(if (driver.isDelivering) driver.ageText else "Available · ${driver.ageText}") +
                                driver.stops.mapIndexed { i, (number, name) -> "${i + 1}. #$number $name" })
                                .joinToString("<br>")
                            icon = GradientDrawable().apply {
                                shape = GradientDrawable.OVAL
                                // colorHex must be a form parseColor accepts, such as "#RRGGBB";
                                // it throws IllegalArgumentException otherwise.
                                setColor(android.graphics.Color.parseColor(driver.colorHex))
                                // Stroke width and size are raw pixels, not dp.
                                setStroke(6, android.graphics.Color.WHITE)
                                setSize(52, 52)
                            }
                            // Markers are rebuilt on every update, so the focused driver's info
                            // window is reopened here.
                            if (focused == driver.id) showInfoWindow()
                        })
                    }
                    // Frame the drivers only once
                    if (!didFit && drivers.isNotEmpty()) {
                        // Set before framing so later updates leave the user's pan and zoom alone.
                        didFit = true
                        // One point gives a bounding box with no area, so the map is just centred
                        // on it.
                        if (drivers.size == 1) {
                            mv.controller.setCenter(GeoPoint(drivers[0].lat, drivers[0].lng))
                        } else {
                            // Deferred until the view is laid out, because zoomToBoundingBox needs
                            // the view's size. The 1.4 scale pads the box so edge markers are not
                            // clipped.
                            mv.post {
                                mv.zoomToBoundingBox(
                                    BoundingBox.fromGeoPoints(drivers.map { GeoPoint(it.lat, it.lng) }).increaseByScale(1.4f),
                                    false
                                )
                            }
                        }
                    }
                    mv.invalidate()
                }
            )
        }
    }
    mapBox()
}

@Suppress("ConfigurationAvoidance")
@Composable
internal fun ConfirmDeleteOverlay(d: Driver, onCancel: () -> Unit, onConfirm: () -> Unit) {
    Box(Modifier.fillMaxSize().background(C.bg).clickable(onClick = onCancel), contentAlignment = Alignment.Center) {
        // The empty click handler swallows taps on the card, so only taps on the backdrop cancel.
        Column(
            Modifier
                .clickable(onClick = {})
                .width(420.dp)
                .card(18)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(Modifier.size(52.dp).clip(RoundedCornerShape(26.dp)).background(C.danger), contentAlignment = Alignment.Center) {
                Icon(IconSymbol.Trash, null, tint = C.fg, modifier = Modifier.size(22.dp))
            }
            Text("Delete ${d.name}?", color = C.fg, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
            Text("This removes the driver profile. Their order and payment history is kept.",
                color = C.fg2, fontSize = 14.sp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Pill("Cancel", PillStyle.Secondary, onCancel, Modifier.weight(1f))
                Pill("Delete", PillStyle.Danger, onConfirm, Modifier.weight(1f))
            }
        }
    }
}

// ── Assign overlay ──────────────────────────────────────────────────────────

@Suppress("ConfigurationAvoidance")
@Composable
fun AssignSolana(vm: PosViewModel) {
    val drivers by vm.drivers.collectAsState()
    var target by remember { mutableStateOf<DispatchTarget?>(null) }

    Row(Modifier.fillMaxSize().background(C.bg)) {
        // 3 equal lanes
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // All three lanes write the same target, so only one assign modal is open at a time.
            DispatchColumn("Orders", IconSymbol.BoxDelivery, C.accent, vm, DispatchKind.Online, { target = it })
        }
        VDiv()
        Box(Modifier.weight(1f).fillMaxHeight()) {
            DispatchColumn("Active", IconSymbol.Car, C.blue, vm, DispatchKind.Active, { target = it })
        }
        VDiv()
        Box(Modifier.weight(1f).fillMaxHeight()) {
            DispatchColumn("In-Store", IconSymbol.FileText, C.orange, vm, DispatchKind.InStore, { target = it })
        }
    }
    target?.let { t ->
        DispatchDriverModal(t, drivers, onPick = { d -> vm.assign(t, d) }, onUnassign = { vm.assign(t, null) }) { target = null }
    }
}

@Suppress("ConfigurationAvoidance")
@Composable
internal fun DispatchColumn(
    title: String, icon: IconSymbol, accent: Color,
    vm: PosViewModel, kind: DispatchKind, onTap: (DispatchTarget) -> Unit
) {
    var tick by remember { mutableStateOf(0) }
    // Bumps tick every second while this column is shown. The loop is cancelled when the column
    // leaves composition and restarts if kind changes.
    LaunchedEffect(kind) { while (true) { delay(1_000); tick++ } }

    // Rows are rebuilt from the view model on each recomposition, so the one-second tick refreshes
    // the lists. Pool rows show "Ready" in place of a driver name.
    val rows: List<Pair<DispatchTarget, String>> = when (kind) {
        DispatchKind.Active -> vm.activeDeliveries.map { DispatchTarget.ActiveOnline(it) to it.driverName }
        DispatchKind.Online -> vm.readyPool.map { DispatchTarget.PoolOnline(it) to "Ready" }
        DispatchKind.InStore -> vm.inStoreDelivery.map { DispatchTarget.Pos(it) to it.driverName }
    }

    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Icon(icon, null, tint = accent, modifier = Modifier.size(18.dp))
            Text(title, color = C.fg, fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
            Spacer(Modifier.weight(1f))
            // The count badge is hidden when the lane is empty.
            if (rows.isNotEmpty()) {
                FilterPillCount(rows.size, accent)
            }
        }
        Spacer(Modifier.height(6.dp))
        if (rows.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("None right now", color = C.fg3, fontSize = 13.sp)
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(rows) { (t, driver) ->
                    DispatchRow(t, driver, accent, tick) { onTap(t) }
                }
            }
        }
    }
}

@Suppress("ConfigurationAvoidance")
@Composable
internal fun FilterPillCount(n: Int, accent: Color) {
    Text(
        "$n",
        color = accent,
        fontWeight = FontWeight.Bold,
        fontSize = 12.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(accent.copy(0.15f))
            .padding(horizontal = 8.dp, vertical = 3.dp)
    )
}

@Suppress("ConfigurationAvoidance")
@Composable
private fun DispatchRow(t: DispatchTarget, driver: String?, accent: Color, tick: Int, onClick: () -> Unit) {
    // The only read of tick in this row; nothing drawn here depends on its value.
    runCatching { tick.toString() }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(11.dp))
            .background(if (driver == null) C.bg3 else accent.copy(0.10f))
            .border(1.dp, if (driver == null) accent.copy(0.40f) else accent, RoundedCornerShape(11.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(t.label, color = C.fg, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
            Spacer(Modifier.weight(1f))
        }
        Text(driver ?: "Unassigned", color = if (driver == null) C.fg3 else C.fg2, fontSize = 11.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = if (driver == null) FontWeight.Normal else FontWeight.Bold,
            modifier = Modifier.padding(top = 2.dp))
    }
}

@Suppress("ConfigurationAvoidance")
@Composable
internal fun DispatchDriverModal(
    target: DispatchTarget, drivers: List<Driver>,
    onPick: (Driver?) -> Unit, onUnassign: () -> Unit, onClose: () -> Unit
) {
    // Matched against driver names below, not ids; an empty string means no driver.
    val current = target.currentDriver
    Box(Modifier.fillMaxSize().background(C.bg).clickable(onClick = onClose), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .clickable(onClick = {})
                .width(380.dp)
                .heightIn(max = 600.dp)
                .card(18)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Assign driver", color = C.fg, fontWeight = FontWeight.Black, fontSize = 18.sp,
                    modifier = Modifier.weight(1f))
                Pill(IconSymbol.X, PillStyle.Icon(), onClose, Modifier.size(30.dp))
            }
            Text(target.label, color = C.fg2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

            // weight with fill = false lets the list shrink to its content, but stop at the card's
            // 600dp height cap and scroll.
            LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (target.canUnassign) {
                    item {
                        // The Unassigned row is marked current when the target has no driver.
                        DriverPickRow(name = "Unassigned", remaining = null, isCurrent = current.isEmpty(),
                            busy = false, enabled = true, leading = IconSymbol.Xmark, leadingColor = C.fg3,
                            onClick = onUnassign)
                    }
                }
                // Keys are driver ids, so ids must be unique; LazyColumn throws on a repeated key.
                // Busy drivers are disabled and show their active count.
                items(drivers, key = { it.id }) { d ->
                    DriverPickRow(
                        name = d.name, remaining = if (d.isBusy) d.activeCount else null,
                        isCurrent = d.name == current, busy = d.isBusy, enabled = !d.isBusy,
                        leading = IconSymbol.Person, leadingColor = if (d.isBusy) C.fg3 else C.green,
                        onClick = { onPick(d) })
                }
                // Shown below the Unassigned row, which can still appear when there are no
                // drivers.
                if (drivers.isEmpty()) {
                    item { Text("No drivers yet", color = C.fg3, fontSize = 13.sp) }
                }
            }
        }
    }
}
