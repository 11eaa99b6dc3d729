package com.ralsavio.touchpos.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.Order
import com.ralsavio.touchpos.data.OrderStatus
import com.ralsavio.touchpos.data.OrderSummary
import com.ralsavio.touchpos.data.OrderType
import com.ralsavio.touchpos.data.PaymentMethod
import com.ralsavio.touchpos.net.SyncService

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Orders: pick a date, list that day's orders, open them to pay, edit, reprint, assign a
 * driver, or delete. The date navigation lives in the header.
 */
@Composable
fun OrdersScreen(onClose: () -> Unit, onOpen: (Int, OrderType) -> Unit) {
    val s by App.settings.collectAsState()
    val staff by App.currentStaff.collectAsState()
    val canDelete = staff?.isAdmin != false || staff?.canDeleteOrders == true
    val canEdit = staff?.isAdmin != false || staff?.canEditOrders == true
    var sheetDate by remember { mutableStateOf(Date()) }
    var refreshTick by remember { mutableIntStateOf(0) }
    val zClosedChange by App.zClosed.collectAsState()
    val orders = remember(sheetDate, refreshTick, zClosedChange) { Db.shared.getOrdersByDate(sheetDate) }
    var selected by remember { mutableStateOf<OrderSummary?>(null) }
    var msg by remember { mutableStateOf("") }
    var msgOk by remember { mutableStateOf(true) }
    var unpaidOnly by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var pickDriver by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Order?>(null) }
    var paying by remember { mutableStateOf<Order?>(null) }
    val scope = rememberCoroutineScope()
    val dayFmt = SimpleDateFormat("EEE d MMM yyyy", Locale.UK)
    val phone = isPhone()

    // Android back steps from the selected order's details back to the order list on a phone.
    BackHandler(enabled = phone && selected != null) { selected = null }

    Sheet(
        title = "ORDERS", onClose = onClose,
        header = {
            SmallButton("‹", C.slate, onClick = {
                sheetDate = Calendar.getInstance().apply { time = sheetDate; add(Calendar.DAY_OF_YEAR, -1) }.time
                selected = null
            })
            Text(
                dayFmt.format(sheetDate), color = Color.White, fontSize = 15.sp,
                modifier = Modifier.padding(horizontal = 12.dp)
            )
            SmallButton("›", C.slate, onClick = {
                sheetDate = Calendar.getInstance().apply { time = sheetDate; add(Calendar.DAY_OF_YEAR, 1) }.time
                selected = null
            })
        }
    ) {
        Row(Modifier.fillMaxSize()) {
            // On a phone show the list OR the order details, not both — details take the screen.
            // Android: the list then the order detail (one full-width panel at a time on a phone).
            if (!phone || selected == null) {
                LazyColumn(
                    Modifier.weight(1f).fillMaxHeight().padding(if (phone) 8.dp else 12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    val shown = if (unpaidOnly) orders.filter { isUnpaid(it) } else orders
                    itemsIndexed(shown, key = { _, o -> o.id }) { _, o ->
                        val isSel = selected?.id == o.id
                        val unpaid = isUnpaid(o)
                        // Unpaid orders are flagged with "!".
                        val numberLabel = if (unpaid) "!    #${o.globalNumber}" else "#${o.globalNumber}"
                        Row(
                            Modifier.fillMaxWidth().clip(C.radius)
                                .background(if (isSel) C.blue.copy(alpha = 0.35f) else C.header)
                                .clickable { selected = o }
                                .padding(horizontal = if (phone) 10.dp else 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                numberLabel, color = if (unpaid) C.orange else C.green,
                                fontSize = 17.sp, fontWeight = FontWeight.Bold
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(
                                "${o.orderType.top}\n${timeOnly(o.createdAt)}",
                                color = C.muted, fontSize = 11.sp
                            )
                            Spacer(Modifier.weight(1f))
                            Text("${o.persons}P", color = C.dim, fontSize = 11.sp)
                            Spacer(Modifier.width(10.dp))
                            Text(money(s.currency, o.totalAmount), color = Color.White)
                        }
                    }
                }
            }
            // Android: order detail shows as its own full-width panel when one is selected.
            val sel = selected
            if (!phone || sel != null) {
                val panelMod = when {
                    phone -> Modifier.fillMaxWidth()   // whole width on a phone
                    else -> Modifier.width(320.dp)
                }
                Column(
                    panelMod.fillMaxHeight().background(C.panel).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    if (phone) {                                                       // back to the list
                        SmallButton("‹  ALL ORDERS", C.slate, onClick = { selected = null })
                    }
                    if (sel == null) {
                        Text("Choose an order.", color = C.dim)
                    } else {
                        val full = remember(sel.id, refreshTick, zClosedChange) { Db.shared.getFullOrder(sel.id) }
                        Text("Order #${sel.globalNumber}", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
                        // Only the items and address scroll; the buttons below stay in place.
                        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                            full?.items?.forEach { i ->
                                Text(
                                    "${i.quantity}x ${i.name}" + if (i.options.isNotEmpty()) " (${i.optionsDisplay})" else "",
                                    color = C.muted, fontSize = 14.sp
                                )
                            }
                            if (sel.deliveryAddress.isNotEmpty()) {
                                Text(sel.deliveryAddress, color = C.lightBlue, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                            }
                        }
                        // Status-dependent buttons, green-first.
                        if (sel.status == OrderStatus.OPEN) BigButton("OPEN / PAY", C.green, Modifier.fillMaxWidth()) { onOpen(sel.table, sel.orderType) }
                        if (isUnpaid(sel) && full != null) {
                            BigButton("TAKE PAYMENT  ${money(s.currency, full.total)}", C.green, Modifier.fillMaxWidth(), height = 60.dp, onClick = { paying = full })
                        }
                        BigButton("REPRINT RECEIPT", C.blue, Modifier.fillMaxWidth()) {
                            if (full == null) { msgOk = false; msg = "Couldn't load this order."; return@BigButton }
                            scope.launch {
                                if (Platform.reprintReceipt(full)) { msgOk = true; msg = "Receipt saved to the printer queue." }
                                else { msgOk = false; msg = "Couldn't print the receipt. Check the printer's address in Settings." }
                            }
                        }
                        if (sel.status == OrderStatus.PAID && full != null) {     // edit, or change how it was paid
                            BigButton(if (canEdit) "EDIT ORDER" else "CHANGE PAYMENT", C.orange, Modifier.fillMaxWidth(), height = 48.dp) { editing = full }
                        }
                        if (sel.orderType == OrderType.DELIVERY) {
                            BigButton(if (sel.driverName.isEmpty()) "ASSIGN DRIVER" else "DRIVER: ${sel.driverName}", C.slate, Modifier.fillMaxWidth(), height = 44.dp) { pickDriver = true }
                        }
                        // Hidden for staff without order-delete rights.
                        if (canDelete) BigButton("DELETE ORDER", C.red.copy(alpha = 0.5f), Modifier.fillMaxWidth(), height = 44.dp) { confirmDelete = true }
                        if (msg.isNotEmpty()) Text(msg, color = if (msgOk) C.green else C.orange, fontSize = 13.sp)
                    }
                }
            }
        }
    }

    // --- Dialogs ---
    editing?.let { order ->
        OrderEditDialog(
            order, s.currency, canEdit, onDismiss = { editing = null },
            onSave = { updated ->
                // A changed payment is also passed on to the sync service.
                Db.shared.saveOrder(updated)
                if (order.paymentMethod != updated.paymentMethod || order.amountPaid != updated.amountPaid) {
                    SyncService.updatePayment(updated.id, updated.createdAt, updated.paymentMethod, updated.amountPaid)
                }
                editing = null; refreshTick++; msgOk = true; msg = "Order updated."
                selected = Db.shared.getOrdersByDate(sheetDate).firstOrNull { it.id == updated.id }
            }
        )
    }
    paying?.let { order ->
        PaymentDialog(order.total, s.currency, atTill = false, onDismiss = { paying = null }, onSettle = { tendered, method ->
            val paidAt = Date()
            val o = order.copy(createdAt = paidAt, paymentMethod = method).also { it.amountPaid = minOf(tendered, order.total) }
            Db.shared.saveOrder(o)
            SyncService.updatePayment(o.id, o.createdAt, o.paymentMethod, o.amountPaid)
            App.scope.launch { syncPayment(method, o.copy(amountPaid = tendered), staff) }
            paying = null; refreshTick++; msgOk = true; msg = "Paid by ${if (method == PaymentMethod.CARD) "card" else "cash"} — ${money(s.currency, order.total)}"
            selected = Db.shared.getOrdersByDate(sheetDate).firstOrNull { it.id == o.id }
        })
    }
    if (pickDriver && selected != null) {
        val drivers = remember { Db.shared.getDrivers() }
        val sel = selected!!
        val options = (if (sel.driverName.isNotEmpty()) listOf("Remove driver") else emptyList()) +
            drivers.map { it.name }
        PickDialog("Driver for #${sel.globalNumber}", options, onDismiss = { pickDriver = false }, onPick = {
            Db.shared.updateOrderDriver(sel.id, drivers.firstOrNull { d -> d.name == it })
            pickDriver = false; refreshTick++
            selected = Db.shared.getOrdersByDate(sheetDate).firstOrNull { it.id == sel.id }
        })
    }
    if (confirmDelete && selected != null) {
        val sel = selected!!
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete order #${sel.globalNumber}?") },
            text = {
                Column {
                    Text("This order will be removed permanently.", color = Color.Gray)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    Db.shared.markOrderAsDeleted(sel.id); Db.shared.recomputeZReport(sel.createdAt)
                    confirmDelete = false; refreshTick++; selected = null
                }) { Text("Delete", color = Color.Red) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } }
        )
    }
}
