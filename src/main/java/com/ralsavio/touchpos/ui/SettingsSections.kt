package com.ralsavio.touchpos.ui

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.AppSettings
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.DeliveryArea
import com.ralsavio.touchpos.data.Driver
import com.ralsavio.touchpos.data.PosTable
import com.ralsavio.touchpos.data.Staff
import com.ralsavio.touchpos.data.TableStatus
import com.ralsavio.touchpos.net.LicenseService
import com.ralsavio.touchpos.net.LicenseStatus
import com.ralsavio.touchpos.pay.SumUpLaunchers
import com.ralsavio.touchpos.pay.SumUpManager
import com.ralsavio.touchpos.pay.rememberSumUp
import com.ralsavio.touchpos.print.PrintService
import com.ralsavio.touchpos.update.AppUpdater
import com.ralsavio.touchpos.update.UpdateState
import com.ralsavio.touchpos.update.UpdateStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Settings for one printer (receipt or kitchen): the printer type choice, the network,
// Bluetooth and built-in fields, and the test print button.
@Composable
internal fun PrinterSlotSettings(
    settings: AppSettings, onChange: (AppSettings) -> Unit, context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    printers: MutableState<List<PrintService.PairedPrinter>>,
    scope: CoroutineScope,
    mergedSettings: () -> AppSettings,
    testResult: MutableState<String>,
    title: String, isKitchen: Boolean,
) {
    val selectedType = if (isKitchen) settings.kitchenPrinterType else settings.receiptPrinterType
    SectionTitle(title)
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        listOf("network" to "Network (IP)", "bluetooth" to "Bluetooth", "builtin" to "Built-in").forEach { (key, label) ->
            SmallButton(label, if (selectedType == key) C.blue else C.slate) {
                // Only this printer's field is copied, so the other printer's settings stay as
                // they are.
                onChange(
                    if (isKitchen) settings.copy(kitchenPrinterType = key)
                    else settings.copy(receiptPrinterType = key)
                )
                // The type is saved before the permission prompt, so it stays chosen even if the
                // user denies access. BLUETOOTH_CONNECT is a runtime permission only from API 31,
                // so older versions never ask.
                if (key == "bluetooth" && !PrintService.hasBluetoothPermission(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    launcher.launch(Manifest.permission.BLUETOOTH_CONNECT)
                }
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    // Any type other than "network" or "bluetooth" falls through to the built-in branch, including
    // an unknown stored value.
    when (selectedType) {
        "network" -> {
            Column {
                val ip = if (isKitchen) settings.kitchenPrinterIp else settings.receiptPrinterIp
                val port = if (isKitchen) settings.kitchenPrinterPort else settings.receiptPrinterPort
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The address is trimmed on every edit, so leading and trailing spaces are
                    // never stored.
                    Field("IP address", ip,
                        { onChange(if (isKitchen) settings.copy(kitchenPrinterIp = it.trim())
                                  else settings.copy(receiptPrinterIp = it.trim())) },
                        Modifier.weight(2f))
                    // Empty or non-numeric input is dropped because toIntOrNull returns null, so
                    // the stored port keeps its last value. No range check is made here.
                    NumField("Port", "$port", { value ->
                        value.toIntOrNull()?.let { port ->
                            onChange(if (isKitchen) settings.copy(kitchenPrinterPort = port)
                                     else settings.copy(receiptPrinterPort = port))
                        }
                    }, Modifier.weight(1f))
                }
                val isStar = if (isKitchen) settings.kitchenPrinterStar else settings.receiptPrinterStar
                Toggle(
                    "Star printer (TSP100 / TSP650)", isStar,
                    { onChange(if (isKitchen) settings.copy(kitchenPrinterStar = it) else settings.copy(receiptPrinterStar = it)) },
                    if (isStar) "Sent as a picture through Star's StarXpand software."
                    else "ESC/POS: Epson, Xprinter and most other printers. Turn on for a Star printer.",
                )
            }
        }
        "bluetooth" -> {
            Column {
                val list = printers.value
                if (list.isEmpty()) Text(
                    "No paired printers. Pair the printer in Android Settings → Bluetooth first, then come back.",
                    color = C.muted, fontSize = 13.sp,
                )
                list.forEach { printer ->
                    val address = if (isKitchen) settings.kitchenPrinterBt else settings.receiptPrinterBt
                    // A saved address that is not in the paired list marks no row as selected. The
                    // setting itself is kept.
                    val selected = address == printer.address
                    Text("${if (selected) "●" else "○"}  ${printer.name}", color = if (selected) C.green else Color.White,
                        fontSize = 15.sp,
                        modifier = Modifier.fillMaxWidth()
                            .clickable { onChange(if (isKitchen) settings.copy(kitchenPrinterBt = printer.address)
                                                   else settings.copy(receiptPrinterBt = printer.address)) }
                            .padding(vertical = 8.dp))
                }
            }
        }
        else -> Text("Uses the till's own printer (CITAQ / Sunmi style tills).", color = C.muted, fontSize = 13.sp)
    }
    Spacer(Modifier.height(8.dp))
    SmallButton("TEST PRINT", C.slate) {
        // The settings lambda is passed instead of a snapshot, so PrinterTestPrint reads whatever
        // it returns when it calls it.
        scope.launch { PrinterTestPrint(mergedSettings, isKitchen, title, testResult)(this) }
    }
}

@Composable
internal fun CardReaderSettings(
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
        App.settings.collectAsState().value.sumupAffiliateKey.isNotBlank()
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

// Small helpers that read and write the card reader settings state used by the settings screen.
private fun cardReaderTextValue(state: MutableState<String>): String =
    state.value

private fun cardReaderFlagValue(state: MutableState<Boolean>): Boolean =
    state.value

/**
 * Assigning to state.value makes Compose recompose any composable that reads this state.
 */
private fun setCardReaderFlagValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// MARK: - Staff
@Composable
internal fun StaffSettings() {
    // This is a snapshot of the staff list. It only changes when it is reloaded after a save or
    // delete, so every write below must reassign it.
    val staffState = remember { mutableStateOf(Db.shared.getStaff()) }
    // A non-null value shows the edit dialog, and null closes it.
    val editing: MutableState<Staff?> = remember { mutableStateOf(null) }

    SectionTitle("Staff")
    Text(
        "Each person signs in with their own 4-digit PIN. The admin PIN (General) " +
            "can do everything.", color = C.muted, fontSize = 13.sp)
    Spacer(Modifier.height(8.dp))
    staffState.value.forEach { member ->
        val isAdmin = member.isAdmin
        Text(
            member.name + if (isAdmin) "  (admin)" else "",
            color = Color.White, fontSize = 16.sp,
            modifier = Modifier.fillMaxWidth()
                .clickable { editing.value = member }.padding(vertical = 10.dp)
        )
    }
    SmallButton("+ ADD STAFF", C.blue) {
        editing.value = Staff(0, "", "")
    }

    // Add / edit staff
    editing.value?.let { initial ->
        val d = remember(initial) { mutableStateOf(initial) }
        val isNew = (initial.id == 0)
        // Dismissing the dialog drops the draft in d without saving anything.
        DialogBox(if (isNew) "New staff member" else "Edit ${initial.name}", { editing.value = null }) {
            Field("Name", d.value.name, { d.value = d.value.copy(name = it) })
            Field("PIN (4 digits)", d.value.pin, { d.value = d.value.copy(pin = it) },
                numeric = true)
            // Turning on Admin leaves the other permission flags unchanged. Each flag is stored
            // separately.
            Toggle("Admin (everything)", d.value.isAdmin, { d.value = d.value.copy(isAdmin = it) })
            Toggle("Reports", d.value.canAccessReports, { d.value = d.value.copy(canAccessReports = it) })
            Toggle("Z report", d.value.canPrintZReport, { d.value = d.value.copy(canPrintZReport = it) })
            Toggle("Edit order amounts (delivery, discount, total)", d.value.canEditOrders, { d.value = d.value.copy(canEditOrders = it) })
            Toggle("Delete orders", d.value.canDeleteOrders, { d.value = d.value.copy(canDeleteOrders = it) })
            Toggle("Settings", d.value.canAccessSettings, { d.value = d.value.copy(canAccessSettings = it) })
            Toggle("Discounts", d.value.canApplyDiscount, { d.value = d.value.copy(canApplyDiscount = it) })
            Row(
                modifier = Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A new member has no saved id to delete.
                if (!isNew) {
                    BigButton("DELETE", C.red.copy(alpha = 0.5f), Modifier.weight(1f)) {
                        Db.shared.deleteStaff(initial.id); staffState.value = Db.shared.getStaff(); editing.value = null
                    }
                }
                // Saving needs a non-blank name and a 4-character PIN
                BigButton("SAVE", C.green, Modifier.weight(1f),
                    enabled = d.value.name.isNotBlank() && d.value.pin.length == 4) {
                    // Reload the list before closing so the row shows the saved values.
                    Db.shared.saveStaff(d.value); staffState.value = Db.shared.getStaff(); editing.value = null
                }
            }
        }
    }
}

@Composable
internal fun DriverSettings() {
    // A snapshot of the stored drivers that is not observed, so every write below must reassign it
    // or the screen shows a stale list.
    var list by remember { mutableStateOf(Db.shared.getDrivers()) }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    SectionTitle("Drivers")
    list.forEach { d ->
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight takes the leftover width, pushing the button to the row's end.
            Text(d.display, color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f))
            SmallButton("REMOVE", C.red.copy(alpha = 0.5f)) { Db.shared.deleteDriver(d.id); list = Db.shared.getDrivers() }
        }
    }
    // Name and phone share the row equally; the row hands back one modifier per weight.
    FormRow(floatArrayOf(1f, 1f)) { m ->
        Field("Name", name, { name = it }, m[0])
        Field("Phone", phone, { phone = it }, m[1])
    }
    Spacer(Modifier.height(8.dp))
    // Blank names are ignored, but the phone may be empty. The fields are cleared and the list
    // re-read only after a save.
    Row { SmallButton("ADD DRIVER", C.blue) { if (name.isNotBlank()) { Db.shared.saveDriver(Driver(0, name.trim(), phone.trim())); name = ""; phone = ""; list = Db.shared.getDrivers() } } }
}

@Composable
internal fun TableSettings() {
    // A snapshot of the table list that does not follow later changes in Db, so every save or
    // delete below reads Db.shared.getTables() again to redraw.
    var tables by remember { mutableStateOf(Db.shared.getTables()) }
    var addName by remember { mutableStateOf("") }
    var edit by remember { mutableStateOf<PosTable?>(null) }

    SectionTitle("Tables")
    Text("Tap a table to rename it, move it on the floor plan or free it. Row and column set where it appears on the floor plan (0 = first).",
        color = C.muted, fontSize = 13.sp)
    Spacer(Modifier.height(8.dp))
    FlowRowCompat(tables.size) { i ->
        val t = tables[i]
        Column(Modifier.padding(end = 8.dp, bottom = 8.dp).width(120.dp).clip(RoundedCornerShape(8.dp))
            .background(C.card).clickable { edit = t }.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(t.name, color = Color.White, fontWeight = FontWeight.Bold)
            Text("Row ${t.gridRow} · Col ${t.gridColumn}", color = C.muted, fontSize = 11.sp)
            Text(t.status.label, color = Color(t.status.color), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
        Field("New table name", addName, { addName = it }, Modifier.width(if (isPhone()) 200.dp else 240.dp))
        SmallButton("ADD", C.blue) {
            if (addName.isNotBlank()) {
                // New tables fill the floor plan four to a row.
                val size = tables.size
                // The slot comes from the current count, not from free positions: with 5 tables
                // the new one gets row 5 / 4 = 1 and column 5 % 4 = 1.
                Db.shared.saveTable(PosTable(0, addName.trim(), TableStatus.FREE, 0, size / 4, size % 4))
                addName = ""; tables = Db.shared.getTables()
            }
        }
    }

    // The drafts are keyed on the table being edited, so opening a different table starts from its
    // stored values, and nothing is written until SAVE.
    edit?.let { original ->
        var t by remember(original) { mutableStateOf(original) }
        // Row and column are edited as raw text.
        var rowText by remember(original) { mutableStateOf(original.gridRow.toString()) }
        var colText by remember(original) { mutableStateOf(original.gridColumn.toString()) }
        var confirmDelete by remember(original) { mutableStateOf(false) }
        // Dismissing the dialog drops every unsaved change, including a pending MARK AS FREE.
        DialogBox("Table ${original.name}", { edit = null }, 560) {
            Field("Name", t.name, { t = t.copy(name = it) })
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Field("Row", rowText, { rowText = it }, Modifier.weight(1f), numeric = true)
                Field("Column", colText, { colText = it }, Modifier.weight(1f), numeric = true)
            }
            if (original.status != TableStatus.FREE) {
                Spacer(Modifier.height(10.dp))
                SmallButton("MARK AS FREE", C.green) { t = t.copy(status = TableStatus.FREE) }
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                BigButton("SAVE", C.green, Modifier.weight(1f), enabled = t.name.isNotBlank() && rowText.isNotEmpty() && colText.isNotEmpty()) {
                    // Text that does not parse as an Int, such as a number too large for one, is
                    // stored as 0. The name is saved untrimmed.
                    Db.shared.saveTable(t.copy(gridRow = rowText.toIntOrNull() ?: 0, gridColumn = colText.toIntOrNull() ?: 0))
                    tables = Db.shared.getTables(); edit = null
                }
                BigButton("DELETE", C.red, Modifier.weight(1f)) { confirmDelete = true }
            }
        }
        if (confirmDelete) {
            // The confirm button deletes the table as stored, not the draft, and closes both
            // dialogs. Cancel leaves the edit dialog open.
            AlertDialog(
                onDismissRequest = { confirmDelete = false },
                confirmButton = { TextButton(onClick = { Db.shared.deleteTable(original.id); tables = Db.shared.getTables(); confirmDelete = false; edit = null }) { Text("Delete") } },
                dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
                title = { Text("Delete table ${original.name}?") }
            )
        }
    }
}

// Postcode-area settings: the saved areas with remove buttons, and a form to add a new area.
@Composable
internal fun AreaSettings(currency: String) {
    // This is a snapshot of the database list, so every add or remove must reassign it to redraw
    // the rows.
    var areas by remember { mutableStateOf(Db.shared.getDeliveryAreas()) }
    var name by remember { mutableStateOf("") }
    var prefix by remember { mutableStateOf("") }
    var charge by remember { mutableStateOf("") }

    SectionTitle("Postcode areas")
    areas.forEach { area ->
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${area.name}  ·  ${area.postcodePrefix}  ·  ${money(currency, area.charge)}", Modifier.weight(1f), color = Color.White)
            SmallButton("REMOVE", C.red.copy(alpha = 0.5f)) { Db.shared.deleteDeliveryArea(area.id); areas = Db.shared.getDeliveryAreas() }
        }
    }
    FormRow(floatArrayOf(1f, 1f, 1f)) {
        Field("Area name", name, { name = it }, w = it[0])
        // Input is upper-cased as typed, so "ls1" is stored as "LS1".
        Field("Postcode starts with", prefix, { prefix = it.uppercase() }, w = it[1])
        Field("Charge", charge, { charge = it }, it[2], true)
    }
    Spacer(Modifier.height(8.dp))
    Row {
        SmallButton("ADD AREA", C.blue) {
            val c = charge.toDoubleOrNull()
            // Invalid input is dropped silently and the fields are kept, so a charge of "abc" or a
            // blank name saves nothing.
            if (name.isBlank() || prefix.isBlank() || c == null) return@SmallButton
            Db.shared.saveDeliveryArea(DeliveryArea(0, name.trim(), prefix.trim(), c))
            // The fields are cleared only after a successful save.
            name = ""; prefix = ""; charge = ""; areas = Db.shared.getDeliveryAreas()
        }
    }
}

// Things a till operator can tune without seeing any code.

// ── RalsaVio settings — licence, restaurant link, online orders and sync. ──

@Composable
internal fun RalsaVioSettings(settings: AppSettings, set: (AppSettings) -> Unit, save: (String) -> Unit) {
    val status by LicenseService.status.collectAsState()
    // This scope is cancelled when the screen leaves composition, so a check still running then
    // never updates `info`.
    val scope = rememberCoroutineScope()
    // One message line shared by both buttons. Whichever coroutine finishes last leaves its text.
    val infoS = remember { mutableStateOf("") }; var info by infoS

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
            // Null means linked; otherwise the licence server's reason is shown.
            val err = LicenseService.linkRestaurant()
            info = err ?: "Restaurant link ok."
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
    // Replaces the shown info with whatever message the run returns.
    SmallButton("SEND WAITING ORDERS NOW", C.slate, onClick = { scope.launch(block = RalsaVioSync(infoS)) })
    // An empty `info` hides the line entirely.
    if (info.isNotEmpty()) Text(info, modifier = Modifier.padding(top = 8.dp), color = C.orange, fontSize = 14.sp)
}

// App version row of the settings screen: the version line, the action that
// matches the current update state, and the explanatory text.
@Composable
internal fun AppVersionRow() {
    val state by UpdateStatus.state.collectAsState()
    // The cast assumes this row is hosted directly in a ComponentActivity; any other context here
    // throws ClassCastException.
    val activity = LocalContext.current as ComponentActivity
    Text("TouchPOS 1.43 (44) · updates from direct download",
        color = Color.White, fontSize = 15.sp)
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Binding state to s lets the branches smart-cast it, which the delegated state property
        // itself does not allow.
        when (val s = state) {
            is UpdateState.Available -> SmallButton("UPDATE TO ${s.version.uppercase()}", C.accent) {
                AppUpdater.start(activity)
            }
            UpdateState.NeedsPermission -> SmallButton("UPDATE", C.accent) {
                // The same start call runs again once the user returns from granting "Install
                // unknown apps", as the text below asks.
                AppUpdater.start(activity)
            }
            is UpdateState.Downloading -> Text("Downloading… ${s.percent}%", color = C.muted, fontSize = 14.sp)
            else -> SmallButton("CHECK FOR UPDATES", C.blue) {
                AppUpdater.check(activity, true)
            }
        }
        Text(
            when (val s = state) {
                UpdateState.Checking -> "Checking…"
                UpdateState.UpToDate -> "You have the latest version."
                UpdateState.NeedsPermission -> "Allow \"Install unknown apps\" for TouchPOS in the screen that opened, come back and press UPDATE."
                is UpdateState.Available -> s.notes
                is UpdateState.Error -> s.message
                else -> ""
            },
            color = if (state is UpdateState.Error) C.orange else C.muted,
            fontSize = 13.sp
        )
    }
}

// Small helpers that write values into, or read values from, the Compose state
// held by the settings sections.

internal fun setStaffSettingsStaff(state: MutableState<Staff>, staff: Staff) {
    state.value = staff
}

internal fun setStaffSettingsInnerStaff(state: MutableState<Staff>, staff: Staff) {
    state.value = staff
}

private fun setDriverSettingsDrivers(state: MutableState<List<Driver>>, list: List<Driver>) {
    // Compose only sees a change when a new value is assigned here. Changing the contents of a
    // list already held would not redraw readers, so callers pass a fresh list.
    state.value = list
}

internal fun setDriverSettingsFirstText(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setDriverSettingsSecondText(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setTableSettingsTables(state: MutableState<List<PosTable>>, list: List<PosTable>) {
    // A new list must be passed in. The state is not notified when the list it already holds is
    // mutated in place.
    state.value = list
}

private fun setTableSettingsText(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setTableSettingsTable(state: MutableState<PosTable>, table: PosTable) {
    state.value = table
}

internal fun setTableSettingsInnerTable(state: MutableState<PosTable>, table: PosTable) {
    state.value = table
}

internal fun setTableSettingsInnerFirstText(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setTableSettingsInnerSecondText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setAreaSettingsAreas(state: MutableState<List<DeliveryArea>>, list: List<DeliveryArea>) {
    state.value = list
}

internal fun setAreaSettingsFirstText(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setAreaSettingsSecondText(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setAreaSettingsThirdText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun ralsaVioSettingsLicenseStatus(state: State<LicenseStatus>): LicenseStatus {
    // Reading value during composition subscribes the calling composable, so it recomposes when
    // the license status changes.
    return state.value
}

internal fun setRalsaVioSettingsText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun appVersionRowUpdateState(state: State<UpdateState>): UpdateState {
    // Read during composition, this makes the caller recompose whenever the update state changes.
    return state.value
}

internal fun setBackupRowText(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setBackupRowUri(state: MutableState<Uri>, uri: Uri) {
    state.value = uri
}
