/*
 * Draws the settings sheet: a menu of categories on phones, or a side list beside the selected
 * category's form on larger screens. Every form edits one draft AppSettings copied from
 * App.settings when the screen first composes. Edits change only the draft until a SAVE button or
 * a save callback passes it to App.saveSettings. The starting category and each category's scroll
 * offset are read from SettingsPlace and written back as they change. The printer and backup
 * sections keep their own state: a paired printer list and permission launcher, document pickers,
 * and a restore that waits for confirmation.
 */
package com.ralsavio.touchpos.ui

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.AppSettings
import com.ralsavio.touchpos.data.Backup
import com.ralsavio.touchpos.print.PrintService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * These strings set the menu order and are also the keys matched by the when below and used in
 * SettingsPlace.scroll, so renaming an entry means changing it in each of those places.
 */
private val TABS = listOf("General", "Printers", "Card reader", "Staff", "Drivers", "Tables", "Delivery", "Menu", "RalsaVio")

/** Saves the draft held in [state] and shows [label] as the settings message. */
internal fun saveSettings(state: MutableState<AppSettings>, msg: MutableState<String>, label: String = "Saved.") {
    App.saveSettings(state.value); msg.value = label
}

/** The draft as it stands now, edits on every tab included. */
internal fun mergedSettings(state: MutableState<AppSettings>): AppSettings = state.value

@Composable
fun SettingsScreen(onClose: () -> Unit) {
    // This one flag picks the layout: a phone shows either the menu or one section, while a larger
    // screen shows the side list and a section together.
    val phone = isPhone()
    // An empty tab means the phone menu. SettingsPlace.tab is used first when set, so a phone
    // reopens inside the section last shown.
    var tab by remember { mutableStateOf(SettingsPlace.tab ?: if (phone) "" else "General") }  // phone starts at the menu
    // Keyed on tab, so each switch stores the new tab for the next time SettingsScreen composes.
    LaunchedEffect(tab) { SettingsPlace.tab = tab }
    // On phones, back inside a section returns to the settings menu.
    androidx.activity.compose.BackHandler(enabled = phone && tab.isNotEmpty()) { tab = "" }
    // remember(tab) gives each category its own ScrollState, starting at that category's saved
    // offset or 0 on a first visit. For example, leave Printers scrolled to 300, open Staff at 0,
    // and Printers opens at 300 again.
    val scroll = remember(tab) { ScrollState(SettingsPlace.scroll[tab] ?: 0) }
    // The effect is keyed on the ScrollState, so it restarts with each new tab. The running
    // collector therefore always writes offsets under the tab that state belongs to.
    LaunchedEffect(scroll) { snapshotFlow { scroll.value }.collect { SettingsPlace.scroll[tab] = it } }
    // This is a draft copied once from App.settings. Edits stay local until a save calls
    // App.saveSettings. The draft is shared by every tab, so a save on any tab also writes edits
    // left unsaved on other tabs.
    var settings by remember { mutableStateOf(App.settings.value) }
    // The MutableState itself is kept so it can be handed to MenuSyncAction, while msg reads and
    // writes the same value here.
    val msgS = remember { mutableStateOf("") }; var msg by msgS
    // Clears msg along with the tab, so a message from one section doesn't appear in the next.
    fun allSettingsClick() { tab = ""; msg = "" }   // fresh open back at the menu
    // A save from another tab keeps the stored admin PIN while the draft's isn't 4 characters,
    // the General tab's rule for its SAVE.
    fun toSave() = if (settings.adminPin.length == 4) settings else settings.copy(adminPin = App.settings.value.adminPin)
    // Inside a section on a phone the title gains the section name, for example "SETTINGS ·
    // PRINTERS", and the header adds a button that returns to the menu.
    Sheet("SETTINGS" + if (phone && tab.isNotEmpty()) " \u00b7 ${tab.uppercase()}" else "", onClose, header = {
        if (phone && tab.isNotEmpty()) SmallButton("\u2039  ALL SETTINGS", C.blue, onClick = { allSettingsClick() })
    }) {
    // Phone menu branch: each row opens its section and clears the message.
    if (phone && tab.isEmpty()) {
        // This scroll state is separate and isn't saved to SettingsPlace, so the menu's own scroll
        // position isn't restored.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for (t in TABS) Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(C.card)
                .clickable { tab = t; msg = "" }.padding(horizontal = 16.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(t, Modifier.weight(1f), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text("\u203A", color = C.muted, fontSize = 22.sp)
            }
        }
        // Ends the Sheet content here so the section pane below isn't drawn under the menu.
        return@Sheet
    }
    Row(Modifier.fillMaxSize()) {
        // settings categories
        if (!phone) Column(Modifier.width(190.dp).fillMaxHeight().background(C.panel2).padding(vertical = 8.dp)) {
            for (t in TABS) Text(t, color = Color.White, fontSize = 16.sp,
                fontWeight = if (t == tab) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier.fillMaxWidth().background(if (t == tab) C.blue else Color.Transparent)
                    .clickable { tab = t; msg = "" }.padding(horizontal = 16.dp, vertical = 14.dp))
        }
        // The pane takes all width left over after the side list. It scrolls with the per-tab
        // ScrollState, so the offset is restored per category.
        Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(scroll).padding(if (phone) 14.dp else 24.dp)) {
            when (tab) {
                "General" -> {
                    SectionTitle("Restaurant")
                    // Each field replaces the draft with a copy holding the new value. Nothing is
                    // stored until a SAVE.
                    Field("Restaurant name", settings.restaurantName, { settings = settings.copy(restaurantName = it) })
                    Field("Address (on receipts)", settings.address, { settings = settings.copy(address = it) })
                    Field("Phone", settings.phone, { settings = settings.copy(phone = it) })
                    Field("Currency symbol", settings.currency, { settings = settings.copy(currency = it) })
                    SectionTitle("VAT")
                    Toggle("Charge VAT", settings.vatEnabled, { settings = settings.copy(vatEnabled = it) })
                    Toggle("Prices include VAT", settings.vatInclusive, { settings = settings.copy(vatInclusive = it) }, "Off = VAT is added on top")
                    // Shows the stored fraction as a percentage. A rate of 0.2 shows as "20" and
                    // 0.125 as "12.5". Typing "20" stores 0.2, and text that won't parse stores 0.
                    // The field keeps the typed text, so "12." stays while a fraction is typed.
                    var vatText by remember { mutableStateOf((settings.taxRate * 100).let { if (it % 1.0 == 0.0) it.toInt().toString() else it.toString() }) }
                    // vatText is remembered only once, so the field shows what was typed rather
                    // than a value rebuilt from the stored rate. Typing "17.5" stores 0.175, and
                    // clearing the field stores 0.
                    NumField("VAT rate %", vatText, { vatText = it; settings = settings.copy(taxRate = (it.toDoubleOrNull() ?: 0.0) / 100.0) })
                    Field("VAT registration number (on receipts)", settings.vatRegNumber, { settings = settings.copy(vatRegNumber = it) })
                    SectionTitle("Order types")
                    // the last order type that is on can't be switched off
                    val onCount = listOf(settings.showEatIn, settings.showCollection, settings.showDelivery).count { it }
                    // With only Eat In on, onCount is 1, so switching it off is ignored. With two
                    // types on, either one can be switched off. The same check guards all three
                    // toggles.
                    Toggle("Eat In", settings.showEatIn, { if (!(it == false && settings.showEatIn && onCount == 1)) settings = settings.copy(showEatIn = it) }, "Show on the home screen")
                    Toggle("Collection", settings.showCollection, { if (!(it == false && settings.showCollection && onCount == 1)) settings = settings.copy(showCollection = it) }, "Show on the home screen")
                    Toggle("Delivery", settings.showDelivery, { if (!(it == false && settings.showDelivery && onCount == 1)) settings = settings.copy(showDelivery = it) }, "Show on the home screen")
                    SectionTitle("Receipt")
                    Field("Footer", settings.receiptFooter, { settings = settings.copy(receiptFooter = it) }, singleLine = false)
                    // Text that isn't a whole number stores 1; a number outside 1 to 5 stores the nearer end.
                    NumField("Copies (1 to 5)", settings.receiptCopies.toString(), { settings = settings.copy(receiptCopies = it.toIntOrNull()?.coerceIn(1, 5) ?: 1) })
                    SectionTitle("App")
                    AppVersionRow()
                    SectionTitle("Backup")
                    BackupRow()
                    SectionTitle("Security")
                    // The field accepts any text. Only the length is checked, by the SAVE button
                    // below, so four letters would also enable it.
                    Field("Admin PIN (4 digits)", settings.adminPin, { settings = settings.copy(adminPin = it) }, password = true)
                    Spacer(Modifier.height(16.dp))
                    // This save passes the draft as it stands rather than toSave(). The button's
                    // enabled check is therefore what keeps a PIN that isn't 4 characters from
                    // being stored here.
                    BigButton("SAVE", C.green, Modifier.width(200.dp), enabled = settings.adminPin.length == 4) {
                        App.saveSettings(settings); msg = "Saved."
                    }
                }
                "Printers" -> PrinterSettings(settings, { settings = it }, { toSave() }, { App.saveSettings(toSave()); msg = it })
                "Card reader" -> CardReaderSettings(settings, { settings = it }, { App.saveSettings(toSave()); msg = it })
                "Staff" -> StaffSettings()
                "Drivers" -> DriverSettings()
                "Tables" -> TableSettings()
                "Menu" -> {
                    SectionTitle("Menu")
                    Text("Your menu is shared with your TouchPOS Back Office (backoffice.example/pos/backoffice). Change dishes, prices, categories and option sets here or there — changes here go up to the back office automatically, and changes made there arrive on this till within 30 seconds.", color = C.muted, fontSize = 14.sp)
                    Spacer(Modifier.height(14.dp))
                    // The scope is tied to the Menu branch, so leaving this tab cancels any
                    // coroutine still running in it. MenuSyncAction is given the shared message
                    // state msgS.
                    val scope = rememberCoroutineScope()
                    BigButton("SYNC MENU NOW", C.blue, Modifier.width(260.dp), onClick = MenuSyncAction(scope, msgS))
                    MenuEditor()
                }
                "Delivery" -> {
                    SectionTitle("Phone delivery orders")
                    Toggle("Charge for delivery", settings.deliveryEnabled, { settings = settings.copy(deliveryEnabled = it) })
                    // Text that won't parse, including an empty field, stores 0.0. The same holds
                    // for the two fields below.
                    NumField("Delivery charge (${settings.currency})", settings.deliveryCharge.toString(), { settings = settings.copy(deliveryCharge = it.toDoubleOrNull() ?: 0.0) })
                    NumField("Minimum order (${settings.currency})", settings.minimumOrder.toString(), { settings = settings.copy(minimumOrder = it.toDoubleOrNull() ?: 0.0) })
                    NumField("Free delivery from (${settings.currency}, 0 = never)", settings.freeDeliveryThreshold.toString(), { settings = settings.copy(freeDeliveryThreshold = it.toDoubleOrNull() ?: 0.0) })
                    Toggle("Price by postcode area", settings.useAreaPricing, { settings = settings.copy(useAreaPricing = it) }, "Uses the areas below, else the charge above")
                    Spacer(Modifier.height(12.dp))
                    // Saves the delivery fields through toSave(). AreaSettings below is given only
                    // the currency symbol, not the draft.
                    BigButton("SAVE", C.green, Modifier.width(200.dp), onClick = { App.saveSettings(toSave()); msg = "Saved." })
                    AreaSettings(settings.currency)
                }
                "RalsaVio" -> RalsaVioSettings(settings, { settings = it }, { App.saveSettings(toSave()); msg = it })
            }
            // One message line sits at the foot of whichever section is open, and it is cleared
            // whenever the tab changes.
            if (msg.isNotEmpty()) Text(msg, color = C.green, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp))
        }
    }
    }
}

/**
 * Both printer slots share the same draft setter, Android context, permission launcher, paired
 * list, coroutine scope and message state. merged gives a slot the draft with the stored PIN kept
 * when needed, and only the SAVE button here calls save.
 */
@Composable
private fun PrinterSettings(settings: AppSettings, set: (AppSettings) -> Unit,
                            merged: () -> AppSettings, save: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Paired devices are only read when Bluetooth permission is already held; otherwise the list
    // starts empty.
    val paired = remember { mutableStateOf(if (PrintService.hasBluetoothPermission(context)) PrintService.pairedPrinters() else emptyList()) }
    // A grant re-reads the paired printers into the shared list. A denial leaves the list as it
    // was.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) paired.value = PrintService.pairedPrinters()
    }
    // This message belongs to the printer section and shows in orange, apart from the screen's
    // message line, which shows the text passed to save.
    val msg = remember { mutableStateOf("") }
    @Composable
    fun one(label: String, kitchen: Boolean) {
        PrinterSlotSettings(settings, set, context, permLauncher, paired, scope, merged, msg, label, kitchen)
    }
    one("Receipt printer", false)
    one("Kitchen printer", true)
    SectionTitle("Paper")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The button matching the draft's paperWidth is highlighted. Pressing one changes the
        // draft only, so the choice is lost unless SAVE follows.
        listOf(80, 58).forEach { w ->
            SmallButton(
                "${w}mm",
                if (settings.paperWidth == w) C.blue else C.slate
            ) { set(settings.copy(paperWidth = w)) }
        }
    }
    Spacer(Modifier.height(16.dp))
    // Choices above only go through set; this button saves them (TEST PRINT also saves first).
    BigButton("SAVE", C.green, Modifier.width(200.dp)) { save("Printers saved.") }
    // Shown only once a slot has put text into the shared msg.
    if (msg.value.isNotEmpty()) Text(msg.value, fontSize = 14.sp, color = C.orange, modifier = Modifier.padding(top = 10.dp))
}

// Saves the whole till to one backup file ([Backup]) and restores it after the user confirms.
@Composable
private fun BackupRow() {
    // ctx is used both for reading and writing the backup file and as the activity below.
    val ctx = LocalContext.current
    // Throws ClassCastException if this is hosted outside a ComponentActivity; the cast is needed
    // for Backup.restart() after a restore.
    val activity = ctx as ComponentActivity
    // This and the next two states are kept as MutableState objects so BackupRestoreAction can set
    // the message, the success flag and the pending file from outside this function.
    val msgS = remember { mutableStateOf("") }; var msg by msgS
    val okS = remember { mutableStateOf(true) }; var ok by okS
    val pendingRestoreS = remember { mutableStateOf<Uri?>(null) }; var pendingRestore by pendingRestoreS

    // The picker creates a file of type application/zip under the suggested name. A null uri means
    // the user cancelled, and then the message stays as it was.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        if (uri != null) {
            // Backup.save returns null on success and error text otherwise. ok then selects green
            // or orange for the message.
            val err = Backup.save(ctx, uri)
            ok = err == null
            msg = err ?: "Backup saved. Keep the file safe — it has your orders and settings."
        }
    }
    // The picked file is only restored after the confirmation dialog below.
    val restoreLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) pendingRestore = uri }

    Text(
        "Saves everything on this till — orders, reports, menu, staff, tables, printers, settings and the licence — " +
            "to one file. Restore it after reinstalling TouchPOS or on a new tablet.",
        color = C.muted, fontSize = 13.sp
    )
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // SAVE BACKUP opens the create-document picker with the name from Backup.suggestedName().
        SmallButton("SAVE BACKUP", C.blue) { saveLauncher.launch(Backup.suggestedName()) }
        SmallButton("RESTORE BACKUP", C.slate) {
            restoreLauncher.launch(arrayOf("application/zip", "application/octet-stream", "*/*"))
        }
    }
    // Whichever finished last, a save or a restore, decides the message and its colour.
    if (msg.isNotEmpty()) {
        Text(msg, color = if (ok) C.green else C.orange, fontSize = 13.sp,
            modifier = Modifier.padding(top = 8.dp))
    }

    // Copied into a local val so the null check carries into the dialog, which a delegated
    // property can't give.
    val uri = pendingRestore
    if (uri != null) {
        // Dismissing the dialog or pressing CANCEL only clears pendingRestore, so no data is
        // touched and a later pick can ask again.
        AlertDialog(
            onDismissRequest = { pendingRestore = null },
            title = { Text("Replace all data?") },
            text = {
                Text("Restoring replaces every order, report, menu, staff, table, printer and settings on this " +
                    "till with the backup file.\n\nThe licence in the backup is used only if this till is activated " +
                    "— an existing activation is never replaced.\n\nSync is set to Off until you pick the till's role.",
                    color = C.ink, fontSize = 13.sp)
            },
            confirmButton = {
                // Restore closed the database, so on success the app restarts to read the restored
                // data and settings. On failure the dialog still closes and the error replaces any
                // earlier message.
                TextButton(onClick = BackupRestoreAction(ctx, uri, activity, pendingRestoreS, okS, msgS)) { Text("RESTORE", color = C.red) }
            },
            dismissButton = { TextButton(onClick = { pendingRestore = null }) { Text("CANCEL") } }
        )
    }
}
