package com.ralsavio.touchpos.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.data.AppSettings
import com.ralsavio.touchpos.print.PrintService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
private fun PrinterSettings(settings: AppSettings, set: (AppSettings) -> Unit,
                            merged: () -> AppSettings, save: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Paired devices are only read when Bluetooth permission is already held; otherwise the list
    // starts empty and only the Wi-Fi search entry is offered.
    var paired by remember { mutableStateOf(if (PrintService.hasBluetoothPermission(context)) PrintService.pairedPrinters() else emptyList()) }
    // A granted permission refills the list; a denial leaves it as it was.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) paired = PrintService.pairedPrinters()
    }
    var msg by remember { mutableStateOf("") }
    // Builds one printer slot; the flag picks which settings field is read and written.
    @Composable
    fun one(label: String, kitchen: Boolean) {
        SectionTitle(label)
        val kind = if (kitchen) PrinterKind.KITCHEN else PrinterKind.RECEIPT
        val chosen =
            (if (kitchen) settings.kitchenPrinter else settings.printer).address?.let { a ->
                if (a.startsWith("LAN:")) android.net.Uri.decode(a.substring(4)) else a
            }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Keyed on the slot and the paired list, so refreshing the list recreates the menu
            // state closed.
            var expanded by remember(kitchen, paired) { mutableStateOf(false) }
            Box(Modifier.clickable { expanded = true }) {
                BigButton(
                    chosen ?: "Tap to choose a printer",
                    if (chosen != null) C.green else C.blue,
                    Modifier.width(320.dp),
                    false,
                    0f,
                    null
                ) { expanded = true }
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    modifier = Modifier.width(320.dp)
                ) {
                    DropdownMenuItem(text = {
                        Text(
                            "Find wireless (Wi-Fi) printer…",
                            fontSize = 18.sp,
                            color = C.blue,
                            fontWeight = FontWeight.Bold
                        )
                    }, onClick = {
                        expanded = false
                        Browse.pick(context, kitchen, PrinterKind.RECEIPT)
                    })
                    paired.forEach { p ->
                        DropdownMenuItem(
                            text = {
                                Text("${if (p.isLikelyPrinter) "🖨" else "🔵"}   ${p.label}", fontSize = 18.sp)
                            },
                            onClick = {
                                expanded = false
                                set(
                                    if (kitchen)
                                        settings.copy(kitchenPrinter = PrinterConfig(p.address, kind))
                                    else
                                        settings.copy(printer = PrinterConfig(p.address, kind))
                                )
                            }
                        )
                    }
                    // Clearing keeps the slot's kind and only nulls the address.
                    if (chosen != null) {
                        DropdownMenuItem(
                            text = { Text("Clear (don't print here)", fontSize = 18.sp) },
                            onClick = {
                                expanded = false
                                set(
                                    if (kitchen)
                                        settings.copy(kitchenPrinter = PrinterConfig(null, kind))
                                    else
                                        settings.copy(printer = PrinterConfig(null, kind))
                                )
                            }
                        )
                    }
                }
            }
            // One button serves two roles: TEST once a printer is chosen, otherwise REFRESH, which
            // asks for Bluetooth permission first if it is missing.
            SmallButton(if (chosen != null) "TEST" else "REFRESH", C.slate) {
                if (chosen != null) scope.launch(Dispatchers.IO) {
                    try {
                        // The config is fetched at tap time through merged() instead of using the
                        // settings captured when this was composed.
                        val current = merged()
                        PrintService.testPrint(kitchen, if (kitchen) current.kitchenPrinter else current.printer)
                    } catch (e: PrinterException) {
                        // Only PrinterException is caught and shown; the text stays until another
                        // failure replaces it.
                        msg = e.message.toString()
                    }
                } else if (PrintService.hasBluetoothPermission(context)) {
                    paired = PrintService.pairedPrinters()
                } else {
                    permLauncher.launch(android.Manifest.permission.BLUETOOTH_CONNECT)
                }
            }
        }
        // A null address means this slot never prints.
        if (chosen == null) Text(
            "No printer chosen — nothing prints" + (if (kitchen) " from this printer" else " at all") + ".",
            fontSize = 15.sp,
            color = C.muted
        )
    }
    one("Receipt printer", false)
    one("Kitchen printer", true)
    SectionTitle("Paper")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only 80 mm and 58 mm paper are offered; the matching width is highlighted.
        listOf(80, 58).forEach { w ->
            SmallButton(
                "${w}mm",
                if (settings.paperWidth == w) C.blue else C.slate
            ) { set(settings.copy(paperWidth = w)) }
        }
    }
    Spacer(Modifier.height(16.dp))
    // Choices above only go through set; this button is the only place save is called.
    BigButton("SAVE", C.green, Modifier.width(200.dp)) { save("Printers saved.") }
    if (msg.isNotEmpty()) Text(msg, fontSize = 14.sp, color = C.orange, modifier = Modifier.padding(top = 10.dp))
}
