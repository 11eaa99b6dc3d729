/*
 * Runs the till's delivery dispatch screens: a board of three lanes of web and till deliveries
 * with a modal to assign drivers, a map of live driver positions, and pages to add, edit and
 * delete drivers. PosViewModel keeps the board's lists in Compose state objects. Its assign method
 * launches in the view model's coroutine scope and ends with dispatchScreenLoad, which refills
 * every list from DispatchService's overview and from Db's deliveries for today. A tap carries the
 * row's DispatchTarget into DispatchBoard's select. That opens either the menu of a delivery
 * already out or the assign modal, and a pick there goes back through assign. The small
 * composables at the end and Modifier.card give every screen the same pills, cards and dividers.
 */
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
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.Driver
import com.ralsavio.touchpos.data.OrderSummary
import com.ralsavio.touchpos.net.ActiveDelivery
import com.ralsavio.touchpos.net.DispatchService
import com.ralsavio.touchpos.net.DriverLocations
import com.ralsavio.touchpos.net.DriverPOSService
import com.ralsavio.touchpos.net.LiveDriver
import com.ralsavio.touchpos.net.PoolDelivery
import com.ralsavio.touchpos.net.RestaurantLink
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Picks the page from tab. "add" shows an empty form. "update" lists the drivers until one is
 * picked, then shows that driver's form. "delete" lists the drivers and lays the confirm overlay
 * over them once one is picked. Any other tab shows only the overlay, if a driver is still
 * selected. Both save paths clear their own state and call vm.load, so the list comes back with
 * the change.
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
        "update" -> editing?.let { d -> DriverFormPage("update", d, { editing = null; vm.load() }, { editing = null }) }
            ?: DriverPickerPage("update", drivers, { editing = it }, vm)
        "delete" -> DriverPickerPage("delete", drivers, { selected = it }, vm)
    }
    // Delete confirm
    selected?.let { d ->
        ConfirmDeleteOverlay(d, { selected = null }) {
            // deleteDriver reloads by itself, so clearing selected is all that is left to do here.
            vm.deleteDriver(d.id); selected = null
        }
    }
}

/**
 * Puts the tappable driver list on the left and a fixed hint column on the right, split by a 1 dp
 * line. The list hands the tapped driver straight to onPick.
 */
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
        Box(Modifier.weight(1f)) { DriverList(drivers) { onPick(it) } }
        Box(Modifier.fillMaxHeight().background(C.ln).width(1.dp))
        DriverPickColumn(tab, onPick)
    }
}

/**
 * The first row passes null, so a caller can clear a driver with the same callback. Each following
 * row passes its own driver.
 */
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

/**
 * Shows a map with one marker per live driver and a list of drivers beside it. Positions are
 * polled while the screen is open, and tapping a card in the list sets the focused driver.
 */
@Suppress("ConfigurationAvoidance")
@Composable
fun DriverMapScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    var liveDrivers by remember { mutableStateOf<List<LiveDriver>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }
    // Loads the positions at once and again every 15 s while the map is open; a failed load keeps
    // the last list and shows its message.
    LaunchedEffect(Unit) {
        while (true) {
            val (list, msg) = DriverLocations.load()
            // A null list means the load failed, so the markers keep the last positions. The
            // message is replaced on every round, which also clears an older one.
            if (list != null) liveDrivers = list
            message = msg
            delay(15_000)
        }
    }
    // Keyed on liveDrivers, so each new load resets this list. The marker update below reads it,
    // so it runs again.
    var drivers by remember(liveDrivers) { mutableStateOf(liveDrivers) }
    // Kept as a state object as well as a delegate, so DriverFocusAction can write it. The marker
    // update reads focused to decide which info window to open.
    val focusedState = remember { mutableStateOf<Int?>(null) }
    var focused by focusedState
    // Turns true after the first fit, so later polls move the markers without moving the camera.
    var didFit by remember { mutableStateOf(false) }
    // The osmdroid settings are applied just before the MapView is built, and both run only once
    // for each time this screen enters the composition.
    val map = remember {
        // The tile servers want the app's own user agent; tiles are cached under the app's cache
        // folder, so places seen before still show offline.
        Configuration.getInstance().apply {
            userAgentValue = ctx.packageName
            osmdroidBasePath = File(ctx.cacheDir, "osmdroid")
            osmdroidTileCache = File(osmdroidBasePath, "tiles")
        }
        MapView(ctx).apply { setMultiTouchControls(true) }
    }
    DisposableEffect(map) { MapDisposer(map) }

    val mapBox: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize()) {
            AndroidView(
                factory = DriverMapViewFactory(map),
                modifier = Modifier.fillMaxSize(),
                update = { mv ->
                    // Rebuild one marker per driver on every update
                    mv.overlays.removeAll { it is Marker }
                    for (driver in drivers) {
                        mv.overlays.add(Marker(mv).apply {
                            position = GeoPoint(driver.lat, driver.lng)
                            // Centers the round icon on the driver's point instead of leaving the
                            // icon hanging above it.
                            setAnchor(0.5f, 0.5f)
                            title = driver.name
                            // Example: a delivering driver with stops (41, A) and (42, B) gets
                            // three lines: ageText, "1. #41 A" and "2. #42 B". An idle driver's
                            // first line begins with "Available · ". The lines are joined with
                            // line-break tags.
                            snippet = (listOf(if (driver.isDelivering) driver.ageText else "Available · ${driver.ageText}") +
                                driver.stops.mapIndexed { i, (number, name) -> "${i + 1}. #$number $name" })
                                .joinToString("<br>")
                            // A 52 px circle filled with the driver's colour and ringed with a 6
                            // px white stroke. parseColor throws on a colour string it cannot
                            // read.
                            icon = GradientDrawable().apply {
                                shape = GradientDrawable.OVAL
                                setColor(android.graphics.Color.parseColor(driver.colorHex))
                                setStroke(6, android.graphics.Color.WHITE)
                                setSize(52, 52)
                            }
                            // Markers are new objects on every update, so the focused driver's
                            // info window has to be opened again each time.
                            if (focused == driver.id) showInfoWindow()
                        })
                    }
                    // Frame the drivers only once
                    if (!didFit && drivers.isNotEmpty()) {
                        didFit = true
                        // The box around a single point has no size to zoom to, so a lone driver
                        // is centered instead.
                        if (drivers.size == 1) {
                            mv.controller.setCenter(GeoPoint(drivers[0].lat, drivers[0].lng))
                        } else {
                            // post runs the zoom later, from the view's message queue, after the
                            // current pass. increaseByScale(1.4f) widens the box by 40%, so
                            // markers do not sit on the edge.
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
    // The map takes all the width that the 300 dp driver list and the divider leave.
    Row(Modifier.fillMaxSize().background(C.bg)) {
        Box(Modifier.weight(1f).fillMaxHeight()) { mapBox() }
        VDiv()
        Column(Modifier.width(300.dp).fillMaxHeight().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Drivers (${drivers.size})", color = C.fg, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp,
                    modifier = Modifier.weight(1f))
                Pill(IconSymbol.X, PillStyle.Icon(), DriverListCloseAction(onBack), Modifier.size(30.dp))
            }
            message?.let { Text(it, color = C.orange, fontSize = 13.sp) }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keyed by driver id, so each card keeps its item identity across polls.
                items(drivers, key = { it.id }) { d ->
                    Column(Modifier.fillMaxWidth().card(11).clickable(onClick = DriverFocusAction(d, map, focusedState)).padding(10.dp)) {
                        Text(d.name, color = hex(d.colorHex), fontWeight = FontWeight.Bold, fontSize = 14.sp)
                        // Same status text as the first line of the marker snippet.
                        Text(if (d.isDelivering) d.ageText else "Available · ${d.ageText}", color = C.fg3, fontSize = 12.sp)
                        d.stops.forEachIndexed { i, (number, name) -> Text("${i + 1}. #$number $name", color = C.fg2, fontSize = 12.sp) }
                    }
                }
            }
        }
    }
}

/**
 * A tap on the backdrop cancels. The card's empty clickable takes taps on the card, so they never
 * reach the backdrop. Delete only calls onConfirm and leaves closing to the caller.
 */
@Suppress("ConfigurationAvoidance")
@Composable
internal fun ConfirmDeleteOverlay(d: Driver, onCancel: () -> Unit, onConfirm: () -> Unit) {
    Box(Modifier.fillMaxSize().background(C.bg).clickable(onClick = onCancel), contentAlignment = Alignment.Center) {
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
fun DispatchBoard(vm: PosViewModel) {
    // pending and target are one state object. The select helpers write through pending, and this
    // composable reads target to decide whether the assign modal shows. menuFor holds the delivery
    // whose menu is open, or null.
    val drivers by vm.drivers.collectAsState()
    val pending = remember { mutableStateOf<DispatchTarget?>(null) }
    var target by pending
    val menuFor = remember { mutableStateOf<ActiveDelivery?>(null) }
    // A web order in the pool and a till order open the assign modal; one out with a driver
    // opens its menu first (delivered, or change driver).
    val select: (DispatchTarget) -> Unit = { t ->
        when (t) {
            is DispatchTarget.PoolOnline -> PoolOnlineSelect(t.d, pending)()
            is DispatchTarget.ActiveOnline -> ActiveMenuSelect(t.d, menuFor)()
            is DispatchTarget.Pos -> PosOrderSelect(t.o, pending)()
        }
    }

    // Lanes left to right: web pool orders, web orders out with a driver, then the till's own
    // deliveries.
    Row(Modifier.fillMaxSize().background(C.bg)) {
        // 3 equal lanes
        Box(Modifier.weight(1f).fillMaxHeight()) {
            DispatchColumn("Orders", IconSymbol.BoxDelivery, C.accent, vm, DispatchKind.Online, select)
        }
        VDiv()
        Box(Modifier.weight(1f).fillMaxHeight()) {
            DispatchColumn("Active", IconSymbol.Car, C.blue, vm, DispatchKind.Active, select)
        }
        VDiv()
        Box(Modifier.weight(1f).fillMaxHeight()) {
            DispatchColumn("In-Store", IconSymbol.FileText, C.orange, vm, DispatchKind.InStore, select)
        }
    }
    // Closing the dialog clears menuFor, which removes the dialog on the next recomposition.
    menuFor.value?.let { d ->
        DialogBox("#${d.orderNumber} · ${d.customerName}", { setDispatchMenuFor(menuFor, null) }) {
            Text("${d.driverName} · ${d.deliveryAddress}", color = C.fg2, fontSize = 14.sp)
            // deliveredMark builds the click action from this delivery and menuFor. It does not
            // run until the button is tapped.
            BigButton("MARK DELIVERED", C.green, Modifier.fillMaxWidth(), onClick = vm.deliveredMark(d, menuFor))
            // The action gets both menuFor and pending, the states behind this menu and the assign
            // modal.
            BigButton("CHANGE DRIVER", C.blue, Modifier.fillMaxWidth(), onClick = ActiveOnlineSelect(d, menuFor, pending))
        }
    }
    target?.let { t ->
        // A pick closes the modal, since its current driver would be stale after the change.
        DispatchDriverModal(t, drivers, onPick = { d -> vm.assign(t, d); target = null }, onUnassign = { vm.assign(t, null); target = null }) { target = null }
    }
}

@Suppress("ConfigurationAvoidance")
@Composable
internal fun DispatchColumn(
    title: String, icon: IconSymbol, accent: Color,
    vm: PosViewModel, kind: DispatchKind, onTap: (DispatchTarget) -> Unit
) {
    // Counts up once a second for as long as the lane is shown. Passing it into every row gives
    // each row a changed argument every second, so the rows recompose on that clock.
    var tick by remember { mutableStateOf(0) }
    LaunchedEffect(kind) { while (true) { delay(1_000); tick++ } }

    // Each row pairs its target with a driver label, where null means unassigned. Pool rows are
    // always labelled "Ready", so they never take the unassigned style.
    val rows: List<Pair<DispatchTarget, String?>> = when (kind) {
        DispatchKind.Active -> vm.activeDeliveries.map { DispatchTarget.ActiveOnline(it) to it.driverName }
        DispatchKind.Online -> vm.readyPool.map { DispatchTarget.PoolOnline(it) to "Ready" }
        // A till order without a driver has an empty name: its row reads "Unassigned".
        DispatchKind.InStore -> vm.inStoreDelivery.map { DispatchTarget.Pos(it) to it.driverName.ifEmpty { null } }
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
            // The badge is left out for an empty lane, which shows the "None right now" text
            // instead.
            if (rows.isNotEmpty()) {
                LaneCountBadge(rows.size, accent)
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

/**
 * 999 dp corners keep the badge a pill at any text width. Its background is the accent colour at
 * 15% alpha.
 */
@Suppress("ConfigurationAvoidance")
@Composable
internal fun LaneCountBadge(n: Int, accent: Color) {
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

/**
 * A null driver gets the plain background, a border in the accent at 40% alpha and a normal-weight
 * "Unassigned" line. An assigned row gets a 10% accent tint, a full accent border and the driver's
 * name in bold.
 */
@Suppress("ConfigurationAvoidance")
@Composable
private fun DispatchRow(t: DispatchTarget, driver: String?, accent: Color, tick: Int, onClick: () -> Unit) {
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
    // current is a driver name, so rows are marked current by matching names, not ids. An empty
    // name means no driver.
    val current = target.currentDriver
    // Tapping the backdrop closes the modal. The card's empty clickable keeps taps on the card
    // from doing the same.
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

            // fill = false lets the list be only as tall as its rows, up to the 600 dp the card
            // allows. Beyond that it scrolls.
            LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only targets that already have a driver offer this row. It calls onUnassign
                // rather than onPick(null).
                if (target.canUnassign) {
                    item {
                        DriverPickRow(name = "Unassigned", remaining = null, isCurrent = current.isEmpty(),
                            busy = false, enabled = true, leading = IconSymbol.Xmark, leadingColor = C.fg3,
                            onClick = onUnassign)
                    }
                }
                // A busy driver is greyed out and cannot be tapped. It shows its activeCount, so
                // activeCount 2 reads "2 out". Idle drivers show no count.
                items(drivers, key = { it.id }) { d ->
                    DriverPickRow(
                        name = d.name, remaining = if (d.isBusy) d.activeCount else null,
                        isCurrent = d.name == current, busy = d.isBusy, enabled = !d.isBusy,
                        leading = IconSymbol.Person, leadingColor = if (d.isBusy) C.fg3 else C.green,
                        onClick = { onPick(d) })
                }
                if (drivers.isEmpty()) {
                    item { Text("No drivers yet", color = C.fg3, fontSize = 13.sp) }
                }
            }
        }
    }
}

// ── Dispatch screen ─────────────────────────────────────────────────────────

@Composable
fun DispatchScreen(onBack: () -> Unit) {
    // The view model lives as long as this screen's composition and loads once when the screen
    // first appears. REFRESH loads again, and its label reads loading while that runs.
    val scope = rememberCoroutineScope()
    val vm = remember { PosViewModel(scope) }
    LaunchedEffect(vm) { vm.load() }
    Sheet("Dispatch", onBack, header = {
        SmallButton(if (vm.loading.value) "LOADING…" else "REFRESH", C.blue) { vm.load() }
    }) {
        Column(Modifier.fillMaxSize()) {
            // note is empty when the site answered and the till is linked. Otherwise it explains
            // why web orders are missing.
            if (vm.note.value.isNotEmpty()) Text(vm.note.value, color = C.orange, fontSize = 14.sp, modifier = Modifier.padding(8.dp))
            Box(Modifier.weight(1f)) { DispatchBoard(vm) }
            // Today's deliveries that are done: web orders (with their driver and time) and till orders.
            val done = vm.onlineDelivered.value.map { "#${it.orderNumber} · ${it.customerName} · ${it.driverName} ${it.completedAt}" } +
                vm.posDelivered.value.map { "${DispatchTarget.Pos(it).label} · ${it.driverName}" }
            // Web entries read "#number · customer · driver completedAt". Till entries reuse the
            // Pos label followed by the driver. The strip is hidden until at least one of them
            // exists.
            if (done.isNotEmpty()) {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Delivered (${done.size})", color = C.green, fontWeight = FontWeight.ExtraBold, fontSize = 14.sp)
                    done.forEach { Text(it, color = C.fg2, fontSize = 13.sp, modifier = Modifier.card(11).padding(horizontal = 10.dp, vertical = 6.dp)) }
                }
            }
        }
    }
}

/** The dispatch board's state: web deliveries from the restaurant site (DispatchService) and today's till deliveries (Db). */
class PosViewModel(private val scope: CoroutineScope) {
    /**
     * The lists are Compose state, so any composable that reads one through the getters below
     * recomposes when a load replaces it.
     */
    val loading = mutableStateOf(false)
    val note = mutableStateOf("")
    val driverList = mutableStateOf<List<Driver>>(emptyList())
    val onlineActive = mutableStateOf<List<ActiveDelivery>>(emptyList())
    val onlinePool = mutableStateOf<List<PoolDelivery>>(emptyList())
    val onlineDelivered = mutableStateOf<List<ActiveDelivery>>(emptyList())
    val posOrders = mutableStateOf<List<OrderSummary>>(emptyList())
    val posDelivered = mutableStateOf<List<OrderSummary>>(emptyList())
    /**
     * snapshotFlow emits each time driverList.value changes. Eagerly starts collecting at once in
     * scope, so the flow lives until that scope is cancelled.
     */
    val drivers: StateFlow<List<Driver>> = snapshotFlow { driverList.value }.stateIn(scope, SharingStarted.Eagerly, emptyList())
    val activeDeliveries: List<ActiveDelivery> get() = onlineActive.value
    val readyPool: List<PoolDelivery> get() = onlinePool.value
    val inStoreDelivery: List<OrderSummary> get() = posOrders.value

    /**
     * Each call builds a new DispatchLoadLauncher over the same state objects and runs it straight
     * away.
     */
    fun load() = DispatchLoadLauncher(scope, loading, note, driverList, onlineActive, onlinePool, onlineDelivered, posOrders, posDelivered)()

    /**
     * Returns an action to run later, holding the same state objects as load plus the menu state
     * to clear.
     */
    internal fun deliveredMark(d: ActiveDelivery, menuFor: MutableState<ActiveDelivery?>) =
        DeliveredMarkLauncher(scope, menuFor, d, loading, note, driverList, onlineActive, onlinePool, onlineDelivered, posOrders, posDelivered)

    /**
     * The Db delete runs on the caller's thread before the reload starts.
     */
    fun deleteDriver(id: Int) { Db.shared.deleteDriver(id); load() }

    /** A null driver unassigns. A till order is saved and sent to the site; a web order is (re)assigned on the site. */
    internal fun assign(t: DispatchTarget, d: Driver?) {
        scope.launch {
            when (t) {
                is DispatchTarget.Pos -> {
                    Db.shared.updateOrderDriver(t.o.id, d)
                    if (d != null) DriverPOSService.assign(d, t.o.id, t.o.createdAt) else DriverPOSService.unassign(t.o.id, t.o.createdAt)
                }
                is DispatchTarget.ActiveOnline -> {
                    DispatchService.unassign(t.d.orderId)
                    if (d != null) DispatchService.assign(t.d.orderId, d.id)
                }
                is DispatchTarget.PoolOnline -> if (d != null) DispatchService.assign(t.d.id, d.id)
            }
            // Reloads every list after the change, so the lanes and the busy counts show it.
            dispatchScreenLoad(loading, note, driverList, onlineActive, onlinePool, onlineDelivered, posOrders, posDelivered)
        }
    }
}

/**
 * Fills the board: the site's drivers, web deliveries and the status of today's till deliveries;
 * without a link only the till's drivers and orders, and note says why.
 */
internal suspend fun dispatchScreenLoad(
    loading: MutableState<Boolean>, note: MutableState<String>, drivers: MutableState<List<Driver>>,
    onlineActive: MutableState<List<ActiveDelivery>>, onlinePool: MutableState<List<PoolDelivery>>,
    onlineDelivered: MutableState<List<ActiveDelivery>>, posOrders: MutableState<List<OrderSummary>>,
    posDelivered: MutableState<List<OrderSummary>>,
) {
    // loading stays true through the fetch and the Db reads, and is cleared at the end.
    loading.value = true
    val ov = DispatchService.fetchOverview()
    // The link check is tested first, so an unlinked till shows the link hint even when the fetch
    // also failed.
    note.value = when {
        !RestaurantLink.isLinked -> "Link your restaurant in Settings → RalsaVio to see web orders and send drivers to the website."
        ov == null -> "Can't reach the website — showing till orders only."
        else -> ""
    }
    // A driver with a web delivery out counts as busy.
    drivers.value = ov?.drivers?.map { d -> d.copy(activeCount = ov.active.count { it.driverId == d.id }) } ?: Db.shared.getDrivers()
    // Without an overview every web list is emptied, and the drivers above come from Db instead.
    // With one, a site driver with id 3 and two entries in ov.active gets activeCount 2.
    onlineActive.value = ov?.active.orEmpty()
    onlinePool.value = ov?.pool.orEmpty()
    onlineDelivered.value = ov?.delivered.orEmpty()
    // In-Store is the till's own deliveries: web orders' till copies (clerk "Online") stay in the web columns.
    val (done, open) = Db.shared.getTodayDeliveryOrders().filter { it.clerkName != "Online" }.partition { ov?.posStatus?.status(it.id, it.createdAt)?.isDelivered == true }
    // Above, a till order counts as done only when the site's status reports it delivered. Without
    // an overview every till order stays open. Open orders are sorted with DriverNameComparator,
    // and done ones keep Db's order.
    posOrders.value = open.sortedWith(DriverNameComparator())
    posDelivered.value = done
    // Cleared only after every list has been written.
    loading.value = false
}

/**
 * These setters write the given state objects, so action classes can change screen state without
 * holding delegates.
 */
internal fun setDispatchMenuFor(menuFor: MutableState<ActiveDelivery?>, d: ActiveDelivery?) { menuFor.value = d }

internal fun setDispatchPending(pending: MutableState<DispatchTarget?>, t: DispatchTarget?) { pending.value = t }

internal fun setDriverMapFocused(focused: MutableState<Int?>, id: Int?) { focused.value = id }

/**
 * Picks which of PosViewModel's lists a lane shows.
 */
internal enum class DispatchKind { Online, Active, InStore }

/**
 * Maps the names used on these screens to Material icons. The icon form of Pill passes the entry's
 * name as the content description.
 */
internal enum class IconSymbol(val image: ImageVector) {
    Trash(Icons.Filled.Delete), BoxDelivery(Icons.Filled.Inventory2), Car(Icons.Filled.DirectionsCar),
    FileText(Icons.Filled.Description), X(Icons.Filled.Close), Xmark(Icons.Filled.RemoveCircleOutline), Person(Icons.Filled.Person)
}

@Composable
internal fun Icon(symbol: IconSymbol, contentDescription: String?, tint: Color, modifier: Modifier = Modifier) =
    androidx.compose.material3.Icon(symbol.image, contentDescription, modifier, tint)

/**
 * Icon is a class, so each use makes a new instance. PillBox only tests styles with is, so
 * identity never matters.
 */
internal sealed class PillStyle {
    object Secondary : PillStyle()
    object Danger : PillStyle()
    class Icon : PillStyle()
}

@Composable
internal fun Pill(label: String, style: PillStyle, onClick: () -> Unit, modifier: Modifier = Modifier) =
    PillBox(style, onClick, modifier) { Text(label, color = C.fg, fontWeight = FontWeight.Bold, fontSize = 15.sp) }

@Composable
internal fun Pill(icon: IconSymbol, style: PillStyle, onClick: () -> Unit, modifier: Modifier = Modifier) =
    PillBox(style, onClick, modifier) { Icon(icon, icon.name, tint = C.fg, modifier = Modifier.size(16.dp)) }

/**
 * The Danger style gets the danger background and the others get the card background. The Icon
 * style drops the 12 dp padding, so the caller's size sets the pill's size.
 */
@Composable
private fun PillBox(style: PillStyle, onClick: () -> Unit, modifier: Modifier, content: @Composable () -> Unit) {
    Box(modifier.clip(RoundedCornerShape(999.dp)).background(if (style is PillStyle.Danger) C.danger else C.bg3)
        .clickable(onClick = onClick).padding(if (style is PillStyle.Icon) 0.dp else 12.dp), contentAlignment = Alignment.Center) { content() }
}

@Composable
internal fun VDiv() = Box(Modifier.fillMaxHeight().width(1.dp).background(C.ln))

/**
 * Clips, fills and borders with one radius in dp, so the background and the border follow the same
 * corners.
 */
internal fun Modifier.card(radius: Int): Modifier =
    clip(RoundedCornerShape(radius.dp)).background(C.bg3).border(1.dp, C.ln, RoundedCornerShape(radius.dp))

/** Name and phone of a new driver (driver null) or of [driver]; saved in the till's driver list. */
@Composable
internal fun DriverFormPage(tab: String, driver: Driver?, onSaved: () -> Unit, onCancel: () -> Unit) {
    // Keyed on driver, so picking a different driver resets both fields to its values.
    var name by remember(driver) { mutableStateOf(driver?.name ?: "") }
    var phone by remember(driver) { mutableStateOf(driver?.phone ?: "") }
    Column(Modifier.fillMaxSize().background(C.bg).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionTitle(if (tab == "add") "ADD DRIVER" else "UPDATE DRIVER")
        Field("Name", name, { name = it })
        Field("Phone", phone, { phone = it })
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Pill("Cancel", PillStyle.Secondary, onCancel, Modifier.weight(1f))
            Pill("Save", PillStyle.Secondary, {
                // A blank name does nothing. Otherwise the trimmed fields are saved with the
                // existing id, or with 0 when adding, and onSaved runs after the save.
                if (name.isNotBlank()) { Db.shared.saveDriver(Driver(driver?.id ?: 0, name.trim(), phone.trim())); onSaved() }
            }, Modifier.weight(1f))
        }
    }
}

/**
 * Every row is enabled and shows d.display, with no busy count or current mark.
 */
@Composable
internal fun DriverList(drivers: List<Driver>, onPick: (Driver) -> Unit) {
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items(drivers, key = { it.id }) { d ->
            DriverPickRow(d.display, null, isCurrent = false, busy = false, enabled = true, leading = IconSymbol.Person,
                leadingColor = C.green) { onPick(d) }
        }
    }
}

@Composable
internal fun DriverPickColumn(tab: String, @Suppress("UNUSED_PARAMETER") onPick: (Driver) -> Unit) {
    Column(Modifier.width(260.dp).fillMaxHeight().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The header follows tab. Any tab other than "delete" reads as update.
        Text(if (tab == "delete") "Delete driver" else "Update driver", color = C.fg, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
        Text("Tap a driver in the list.", color = C.fg3, fontSize = 13.sp)
    }
}

/**
 * enabled only gates the click and greys the name. The "N out" text needs both busy and a non-null
 * remaining, and isCurrent adds a blue tint and a "current" tag.
 */
@Composable
internal fun DriverPickRow(
    name: String, remaining: Int?, isCurrent: Boolean, busy: Boolean, enabled: Boolean,
    leading: IconSymbol, leadingColor: Color, onClick: () -> Unit
) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(if (isCurrent) C.blue.copy(0.20f) else C.bg3)
            .clickable(enabled = enabled, onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(leading, null, tint = leadingColor, modifier = Modifier.size(18.dp))
        Text(name, color = if (enabled) C.fg else C.fg3, fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.weight(1f))
        if (busy && remaining != null) Text("$remaining out", color = C.fg3, fontSize = 12.sp)
        if (isCurrent) Text("current", color = C.blue, fontSize = 12.sp)
    }
}
