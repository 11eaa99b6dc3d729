package com.ralsavio.touchpos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.Screen
import com.ralsavio.touchpos.data.Db
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun ReportsScreen(onClose: () -> Unit, onOpen: (Screen) -> Unit = {}) {
    val settings by App.settings.collectAsState()
    val me by App.currentStaff.collectAsState()

    // Formats an amount of money for display.
    fun m(v: Double): String = String.format(Locale.UK, "%s%.2f", settings.currencySymbol, v)

    // Z report only for admins or staff allowed to print it; with no one signed in it is allowed.
    val zAllowed = me == null || me!!.isAdmin || me!!.canPrintZReport
    // tick and the Z-closed counter are the keys of the remembered figures,
    // so the figures are loaded again after a Z report.
    var tick by remember { mutableIntStateOf(0) }
    val zClosed by App.zClosed.collectAsState()
    val shiftFrom = Date()
    val summary = remember(tick, zClosed) { Db.shared.getDailySummary(shiftFrom, true) }
    val top = remember(tick, zClosed) { Db.shared.getTopItems(shiftFrom, true) }
    val drivers = remember(tick, zClosed) { Db.shared.getDriverSummary(shiftFrom, true) }
    val drawerOpens = remember(tick, zClosed) { Db.shared.getCashDrawerCount(shiftFrom, true) }
    // Print status for the report printers.
    var printMsg by remember { mutableStateOf("") }
    var printOk by remember { mutableStateOf(true) }
    var confirmZ by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Phone: the report stacks instead of using a right-hand action column.
    val narrow = isPhone()
    Sheet("REPORTS — SINCE LAST Z REPORT", onClose) {
        Row(
            modifier = Modifier.fillMaxSize().padding(if (narrow) 12.dp else 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                val stats = listOf(
                    "Orders" to summary.orders.toString(),
                    "Takings" to m(summary.revenue),
                    "Cash" to m(summary.cash),
                    "Card" to m(summary.card),
                    "VAT" to m(summary.vat),
                    "Net" to m(summary.revenue - summary.vat),
                    "Deliveries" to summary.deliveries.toString(),
                    "Collections" to summary.collections.toString()
                )
                // Phone: two stats per row instead of four.
                stats.chunked(if (narrow) 2 else 4).forEachIndexed { si, chunk ->
                    if (si > 0) Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        for ((k, v) in chunk) Stat(k, v, Modifier.weight(1f))
                    }
                }
                SectionTitle("Cash by order type")
                val cashByType = listOf(
                    "Eat in cash" to m(summary.cashEatIn),
                    "Collection cash" to m(summary.cashCollection),
                    "Delivery cash" to m(summary.cashDelivery)
                )
                if (narrow) {
                    // Phone: the cash stats stacked full width.
                    cashByType.forEachIndexed { i, (k, v) ->
                        if (i > 0) Spacer(Modifier.height(12.dp))
                        Stat(k, v, Modifier.fillMaxWidth())
                    }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        for ((k, v) in cashByType) Stat(k, v, Modifier.weight(1f))
                    }
                }
                // Phone: the actions go below the figures instead of the right-hand column.
                if (narrow) {
                    Spacer(Modifier.height(16.dp))
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Text(
                            "Cash drawer opened $drawerOpens times",
                            color = C.muted, fontSize = 14.sp
                        )
                        BigButton("PRINT X REPORT", C.blue, Modifier.fillMaxWidth()) {
                            scope.launch {
                                val r = Catalog.printReportSmart(
                                    "X REPORT — SO FAR", date = shiftFrom, sales = summary,
                                    drawerOpens = drawerOpens, categories = false,
                                    drivers = drivers, topItems = top, forTill = false
                                )
                                printOk = r.ok
                                printMsg =
                                    if (r.ok) "X report printed — ${r.summary}" else "PRINT FAILED: ${r.summary}"
                            }
                        }
                        if (zAllowed) {
                            BigButton("Z REPORT — CLOSE THE DAY", C.red, Modifier.fillMaxWidth()) {
                                confirmZ = true
                            }
                        }
                        Text(
                            "The X report shows the totals without closing the day. The Z report closes the day: totals and order numbers start again.",
                            color = C.dim, fontSize = 12.sp
                        )
                        // Tax reports open their own screens.
                        Spacer(Modifier.height(8.dp))
                        BigButton("VAT REPORT (QUARTER)", hex("#6A1B9A"), Modifier.fillMaxWidth()) {
                            onOpen(Screen.VatReport)
                        }
                        BigButton("VAT RETURN (MONTH)", hex("#E65100"), Modifier.fillMaxWidth()) {
                            onOpen(Screen.VatReturn)
                        }
                        if (printMsg.isNotEmpty()) {
                            Text(printMsg, color = if (printOk) C.green else C.orange, fontSize = 14.sp)
                        }
                    }
                }
                SectionTitle("Items sold")
                if (top.isEmpty()) Text("Nothing yet.", color = C.dim)
                for (t in top) Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Text("${t.quantity}x ${t.itemName}", color = Color.White, modifier = Modifier.weight(1f))
                    Text(m(t.revenue), color = C.muted)
                }
                if (drivers.isNotEmpty()) {
                    SectionTitle("Drivers")
                    for (d in drivers) Text(
                        "${d.name}: ${d.orders} orders · cash ${m(d.cash)} · card ${m(d.card)}${if (d.notPaid > 0) " · not paid ${m(d.notPaid)}" else ""}",
                        color = Color.White, fontSize = 14.sp
                    )
                }
            }
            if (!narrow) Column(
                modifier = Modifier.width(300.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Cash drawer opens
                Text("Cash drawer opened $drawerOpens times", color = C.muted, fontSize = 14.sp)
                // X report = sales so far, report does not close the day
                BigButton("PRINT X REPORT", C.blue, Modifier.fillMaxWidth()) {
                    scope.launch {
                        val r = Catalog.printReportSmart(
                            "X REPORT — SO FAR", date = shiftFrom, sales = summary,
                            drawerOpens = drawerOpens, categories = false,
                            drivers = drivers, topItems = top, forTill = false
                        )
                        printOk = r.ok
                        printMsg = if (r.ok) "X report printed — ${r.summary}" else "PRINT FAILED: ${r.summary}"
                    }
                }
                // Z report = closes the day and drops the figures to zero
                if (zAllowed) BigButton("Z REPORT — CLOSE THE DAY", C.red, Modifier.fillMaxWidth()) { confirmZ = true }
                Text(
                    "The X report shows the totals without closing the day. The Z report closes the day: totals and order numbers start again.",
                    color = C.dim, fontSize = 12.sp
                )
                // Tax reports open their own screens.
                Spacer(Modifier.height(8.dp))
                BigButton("VAT REPORT (QUARTER)", hex("#6A1B9A"), Modifier.fillMaxWidth()) {
                    onOpen(Screen.VatReport)
                }
                BigButton("VAT RETURN (MONTH)", hex("#E65100"), Modifier.fillMaxWidth()) {
                    onOpen(Screen.VatReturn)
                }
                if (printMsg.isNotEmpty()) {
                    Text(printMsg, color = if (printOk) C.green else C.orange, fontSize = 14.sp)
                }
            }
        }
    }
    if (confirmZ) AlertDialog(
        onDismissRequest = { confirmZ = false },
        title = { Text("Close the day?") },
        text = {
            Text(
                "This creates the Z report, prints it, and sets all totals (takings, order count, cash, card) back to zero. " +
                "VAT is counted from a fixed point — it is not affected. This cannot be undone."
            )
        },
        confirmButton = {
            TextButton(onClick = {
                confirmZ = false
                scope.launch {
                    val r = Catalog.printZReport()
                    val stamp = SimpleDateFormat("dd/M/yyyy HH:mm", Locale.UK).format(Date())
                    Db.shared.setSetting(Db.KEY_ZRESET_AT, stamp)
                    App.shared.reloadZ()
                    tick++
                    printOk = r.ok
                    printMsg = (if (r.ok) "Z report printed — day closed." else "PRINT FAILED: ${r.summary}") +
                        " Totals start again from zero."
                }
            }) { Text("CLOSE THE DAY") }
        },
        dismissButton = {
            TextButton(onClick = { confirmZ = false }) { Text("CANCEL") }
        }
    )
}

@Composable
private fun Stat(label: String, value: String, mod: Modifier) {
    Column(
        modifier = mod.border(1.dp, C.border, RoundedCornerShape(12.dp)).background(C.panel2, RoundedCornerShape(12.dp)).padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(value, fontWeight = FontWeight.Bold, fontSize = 24.sp)
        Text(label, color = C.muted)
    }
}
