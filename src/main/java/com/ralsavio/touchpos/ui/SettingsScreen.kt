package com.ralsavio.touchpos.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.data.AppSettings
import com.ralsavio.touchpos.print.PrintService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Settings for one printer (receipt or kitchen): the printer type choice, the network,
// Bluetooth and built-in fields, and the test print button.
@Composable
private fun PrinterSettings(
    settings: AppSettings, onChange: (AppSettings) -> Unit, context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    printers: MutableState<List<PrintService.PairedPrinter>>,
    scope: CoroutineScope,
    mergedSettings: () -> AppSettings,
    testResult: MutableState<String?>,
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
                if (key == "bluetooth" && !PrintService.hasBluetoothPermission(context) && Build.VERSION.SDK_INT >= 31) {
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
        // The settings lambda is passed instead of a snapshot, so testPrinter reads whatever it
        // returns when it calls it.
        scope.launch { testPrinter(mergedSettings, isKitchen, title, testResult) }
    }
}
