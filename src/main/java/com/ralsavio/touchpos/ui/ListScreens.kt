/*
 * Defines the order list with its detail panel and dialogs, the online-orders queue, the report of
 * takings since the last Z report, and the dialog for editing a paid order, plus small state
 * read/write helpers. Each screen collects app-wide flows such as settings, signed-in staff and
 * the Z-closed value, and reads stored rows from Db.shared inside remember blocks. Those blocks
 * are keyed on a local refresh counter and on the Z-closed value, so bumping the counter or
 * closing the day reloads the data. Button actions are built by named helpers that are handed
 * MutableState holders, and the screen shows the message fields those holders carry. On a phone
 * each screen shows one pane at a time, and a BackHandler steps back from detail to list.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ralsavio.touchpos.Screen
import com.ralsavio.touchpos.data.AppSettings
import com.ralsavio.touchpos.data.DailySummary
import com.ralsavio.touchpos.data.DriverSummaryRow
import com.ralsavio.touchpos.data.ReportRow

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.ralsavio.touchpos.net.OnlineOrder
import com.ralsavio.touchpos.net.OnlineOrdersService
import com.ralsavio.touchpos.net.RestaurantLink
import com.ralsavio.touchpos.net.SyncService
import com.ralsavio.touchpos.print.PrintService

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
    // Settings are collected as state, so a currency change recomposes every amount drawn with
    // money(s.currency, ...).
    val s by App.settings.collectAsState()
    val staff by App.currentStaff.collectAsState()
    // staff?.isAdmin != false is true both when no one is signed in (null != false) and when the
    // staff member is an admin. Example: no staff gives canDelete = true; a non-admin with
    // canDeleteOrders = false gives false.
    val canDelete = staff?.isAdmin != false || staff?.canDeleteOrders == true
    // Uses the same rule as canDelete with the edit flag. It decides whether the edit dialog opens
    // in full-edit mode or payment-only mode.
    val canEdit = staff?.isAdmin != false || staff?.canEditOrders == true
    // Starts on today. The header arrows move it one calendar day at a time through
    // Calendar.DAY_OF_YEAR, so month and year boundaries roll over correctly.
    var sheetDate by remember { mutableStateOf(Date()) }
    // The state object is kept as well as the delegated var because the delete-confirm action
    // needs the holder itself, not its current value. Incrementing refreshTick is the only way
    // this screen forces the remembered orders to reload after a write.
    val refreshTickS = remember { mutableIntStateOf(0) }; var refreshTick by refreshTickS
    // This value is a remember key here, so closing the day on another screen also reloads this
    // list and the open order.
    val zClosedChange by App.zClosed.collectAsState()
    // Db is queried again only when the date, the refresh counter or the Z-closed value changes.
    // Other recompositions reuse the same list.
    val orders = remember(sheetDate, refreshTick, zClosedChange) { Db.shared.getOrdersByDate(sheetDate) }
    // Holds the summary row of the open order, not the full order. Dialog callbacks re-read it
    // from Db after saving so the detail panel shows the new driver, payment or status.
    val selectedS = remember { mutableStateOf<OrderSummary?>(null) }; var selected by selectedS
    val msgS = remember { mutableStateOf("") }; var msg by msgS
    val msgOkS = remember { mutableStateOf(true) }; var msgOk by msgOkS
    // The filter flag is passed as a holder to the filter header and empty-text items, so those
    // items can read it and toggle it.
    val unpaidState = remember { mutableStateOf(false) }
    val unpaidOnly by unpaidState
    val confirmDeleteS = remember { mutableStateOf(false) }; var confirmDelete by confirmDeleteS
    var pickDriver by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Order?>(null) }
    var paying by remember { mutableStateOf<Order?>(null) }
    val scope = rememberCoroutineScope()
    // A fixed UK locale keeps the weekday and month names in English whatever the device language
    // is.
    val dayFmt = SimpleDateFormat("EEE d MMM yyyy", Locale.UK)
    // Decides the one-pane layout and the back-button handling below.
    val phone = isPhone()

    // Android back steps from the selected order's details back to the order list on a phone.
    BackHandler(enabled = phone && selected != null) { selected = null }

    // The header arrows also clear the selection, because the open order belongs to the previous
    // date's list.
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
        // On a tablet both panes are always drawn: the list takes the remaining width and the
        // detail panel is fixed at 320dp.
        Row(Modifier.fillMaxSize()) {
            // On a phone show the list OR the order details, not both — details take the screen.
            // Android: the list then the order detail (one full-width panel at a time on a phone).
            if (!phone || selected == null) {
                // Horizontal padding shrinks on a phone, where the list has the full screen width.
                LazyColumn(
                    Modifier.weight(1f).fillMaxHeight().padding(if (phone) 8.dp else 12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The filter only narrows what is drawn. The unpaid count in the header is
                    // still taken from the full day list.
                    val shown = if (unpaidOnly) orders.filter { ordersScreenIsUnpaid(it) } else orders
                    // The header gets all orders plus the unpaid count. Example: 5 orders of which
                    // 2 are unpaid pass a count of 2, whether or not the filter is on.
                    item { with(OrdersScreenPaidFilter(orders, orders.count { ordersScreenIsUnpaid(it) }, unpaidState)) { Content() } }
                    // Shown when the date has no orders, or when the unpaid filter leaves none.
                    // The state holder lets the text tell the two cases apart.
                    if (shown.isEmpty()) item { with(OrdersScreenEmptyText(unpaidState)) { Content() } }
                    // Keying rows by order id keeps each row's identity when the filter or a
                    // refresh changes the positions.
                    itemsIndexed(shown, key = { _, o -> o.id }) { _, o ->
                        val isSel = selected?.id == o.id
                        // The same predicate drives the "!" prefix, the orange colour and the TAKE
                        // PAYMENT button in the detail panel.
                        val unpaid = ordersScreenIsUnpaid(o)
                        // Unpaid orders are flagged with "!".
                        val numberLabel = if (unpaid) "!    #${o.globalNumber}" else "#${o.globalNumber}"
                        // Tapping a row only sets the selection. On a phone that swaps the list
                        // out for the detail panel.
                        Row(
                            Modifier.fillMaxWidth().clip(C.radius)
                                .background(if (isSel) C.blue.copy(alpha = 0.35f) else C.header)
                                .clickable { selected = o }
                                .padding(horizontal = if (phone) 10.dp else 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // An unpaid order's number is orange, a paid or settled one is green.
                            Text(
                                numberLabel, color = if (unpaid) C.orange else C.green,
                                fontSize = 17.sp, fontWeight = FontWeight.Bold
                            )
                            Spacer(Modifier.width(12.dp))
                            // Order type and time share one Text with a line break, so they stack
                            // in a small column.
                            Text(
                                "${o.orderType.display}\n${timeOnly(o.createdAt)}",
                                color = C.muted, fontSize = 11.sp
                            )
                            // The weighted spacer pushes the table number and the total to the
                            // right edge.
                            Spacer(Modifier.weight(1f))
                            // Shown as stored. A row with no table number draws an empty text.
                            Text(o.tableNumber, color = C.dim, fontSize = 11.sp)
                            Spacer(Modifier.width(10.dp))
                            // Formatted with the currency from settings.
                            Text(money(s.currency, o.total), color = Color.White)
                        }
                    }
                }
            }
            // Android: order detail shows as its own full-width panel when one is selected.
            val sel = selected
            // On a tablet the panel is always present and shows a prompt until something is
            // picked. On a phone it appears only once an order is selected.
            if (!phone || sel != null) {
                // Picks a full-width panel on a phone and a fixed 320dp side panel on a tablet.
                val panelMod = when {
                    phone -> Modifier.fillMaxWidth()   // whole width on a phone
                    else -> Modifier.width(320.dp)
                }
                // The panel's children are spaced 10dp apart, and the scrolling item list takes
                // the free height between the title and the buttons.
                Column(
                    panelMod.fillMaxHeight().background(C.panel).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Clearing the selection is what brings the list back on a phone. The Android
                    // back button does the same through the BackHandler above.
                    if (phone) {                                                       // back to the list
                        SmallButton("‹  ALL ORDERS", C.slate, onClick = { selected = null })
                    }
                    // This branch is reached only on a tablet, because on a phone the panel is not
                    // drawn without a selection.
                    if (sel == null) {
                        Text("Choose an order.", color = C.dim)
                    } else {
                        // Loads the order with its lines, keyed like the list so an edit or a Z
                        // close reloads it. Db may return null, which hides the item lines and the
                        // buttons that need the full order.
                        val full = remember(sel.id, refreshTick, zClosedChange) { Db.shared.getFullOrder(sel.id) }
                        // The detail title uses the global order number, the same one as the list
                        // row.
                        Text("Order #${sel.globalNumber}", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
                        // Only the items and address scroll; the buttons below stay in place.
                        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                            // An item's options are shown in brackets only when it has any.
                            // Example: "2x Burger (no onion)".
                            full?.items?.forEach { i ->
                                Text(
                                    "${i.quantity}x ${i.name}" + if (i.options.isNotEmpty()) " (${i.optionsDisplay})" else "",
                                    color = C.muted, fontSize = 14.sp
                                )
                            }
                            // A delivery address is shown only when one is stored.
                            if (sel.deliveryAddress.isNotEmpty()) {
                                Text(sel.deliveryAddress, color = C.lightBlue, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                            }
                        }
                        // Status-dependent buttons, green-first.
                        if (sel.status == OrderStatus.OPEN) BigButton("OPEN / PAY", C.green, Modifier.fillMaxWidth()) { onOpen(sel.id, sel.orderType) }
                        // Needs the full order because the payment dialog takes its total and
                        // saves a copy of it.
                        if (ordersScreenIsUnpaid(sel) && full != null) {
                            // The amount on the button comes from the full order's total, not the
                            // summary row.
                            BigButton("TAKE PAYMENT  ${money(s.currency, full.total)}", C.green, Modifier.fillMaxWidth(), height = 60.dp, onClick = { paying = full })
                        }
                        // Passes the possibly null full order, along with the message holders
                        // through which the reprint outcome is shown under the buttons.
                        BigButton("REPRINT RECEIPT", C.blue, Modifier.fillMaxWidth(), onClick = OrdersScreenPrintClick(full, scope, msgOkS, msgS))
                        // Staff without edit rights still see this button, labelled CHANGE
                        // PAYMENT, and the dialog then opens in payment-only mode.
                        if (sel.status == OrderStatus.PAID && full != null) {     // edit, or change how it was paid
                            BigButton(if (canEdit) "EDIT ORDER" else "CHANGE PAYMENT", C.orange, Modifier.fillMaxWidth(), height = 48.dp) { editing = full }
                        }
                        // The label shows the assigned driver's name, or ASSIGN DRIVER when the
                        // name is empty.
                        if (sel.orderType == OrderType.DELIVERY) {
                            BigButton(if (sel.driverName.isEmpty()) "ASSIGN DRIVER" else "DRIVER: ${sel.driverName}", C.slate, Modifier.fillMaxWidth(), height = 44.dp) { pickDriver = true }
                        }
                        // Hidden for staff without order-delete rights.
                        if (canDelete) BigButton("DELETE ORDER", C.red.copy(alpha = 0.5f), Modifier.fillMaxWidth(), height = 44.dp) { confirmDelete = true }
                        // Green for a success message, orange otherwise. The message stays until
                        // another action replaces it.
                        if (msg.isNotEmpty()) Text(msg, color = if (msgOk) C.green else C.orange, fontSize = 13.sp)
                    }
                }
            }
        }
    }

    // --- Dialogs ---
    editing?.let { order ->
        OrderEditDialog(
            order, s.currency, canEdit, onCancel = { editing = null },
            onSave = { updated ->
                // A changed payment is also passed on to the sync service.
                Db.shared.saveOrder(updated)
                if (order.paymentMethod != updated.paymentMethod || order.amountPaid != updated.amountPaid) {
                    // The order is already saved locally at this point. A change to the customer,
                    // note or charge alone is not sent through this call.
                    SyncService.updatePayment(updated.id, updated.createdAt, updated.paymentMethod, updated.amountPaid)
                }
                editing = null; refreshTick++; msgOk = true; msg = "Order updated."
                selected = Db.shared.getOrdersByDate(sheetDate).firstOrNull { it.id == updated.id }
            }
        )
    }
    // Settles an unpaid order from the list without opening it at the till.
    paying?.let { order ->
        PaymentDialog(order.total, s.currency, atTill = false, onDismiss = { paying = null }, onSettle = { tendered, method ->
            val paidAt = Date()
            val o = order.copy(completedAt = paidAt, paymentMethod = method).also { it.amountPaid = minOf(tendered, order.total) }
            Db.shared.saveOrder(o)
            SyncService.updatePayment(o.id, o.createdAt, o.paymentMethod, o.amountPaid)
            App.scope.launch { ordersScreenReceiptJob(method, o.copy(amountPaid = tendered), mutableStateOf(staff)) }
            paying = null; refreshTick++; msgOk = true; msg = "Paid by ${if (method == PaymentMethod.CARD) "card" else "cash"} — ${money(s.currency, order.total)}"
            selected = Db.shared.getOrdersByDate(sheetDate).firstOrNull { it.id == o.id }
        })
    }
    // Both flags must hold, so clearing the selection while the picker is open also closes it.
    if (pickDriver && selected != null) {
        // The driver list is loaded once when the picker enters composition and is not reloaded
        // while it stays open.
        val drivers = remember { Db.shared.getDrivers() }
        // The non-null assertion holds because the condition above has just checked selected.
        val sel = selected!!
        // "Remove driver" is offered only when a driver is set. Picking it matches no driver name,
        // unless a driver has that name, so updateOrderDriver receives null.
        val options = (if (sel.driverName.isNotEmpty()) listOf("Remove driver") else emptyList()) +
            drivers.map { it.name }
        // After the update, the summary row is fetched again so the button label shows the new
        // driver.
        PickDialog("Driver for #${sel.globalNumber}", options, onDismiss = { pickDriver = false }, onPick = {
            Db.shared.updateOrderDriver(sel.id, drivers.firstOrNull { d -> d.name == it })
            pickDriver = false; refreshTick++
            selected = Db.shared.getOrdersByDate(sheetDate).firstOrNull { it.id == sel.id }
        })
    }
    // The dialog is drawn only while an order is still selected.
    if (confirmDelete && selected != null) {
        // The non-null assertion holds because of the check in the condition above.
        val sel = selected!!
        // Confirming hands the click helper the selection, refresh-counter and dialog state
        // objects themselves rather than their current values.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete order #${sel.globalNumber}?") },
            text = {
                Column {
                    // The dialog body is a single line in a Column.
                    Text("This order will be removed permanently.", color = Color.Gray)
                }
            },
            confirmButton = {
                TextButton(onClick = OrdersScreenDeleteConfirmClick(sel, selectedS, refreshTickS, confirmDeleteS)) { Text("Delete", color = Color.Red) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } }
        )
    }
}

// Dialog for editing an order: payment method always, amounts, customer and note only with full edit.
@Composable
private fun OrderEditDialog(
    order: Order,
    currency: String,
    fullEdit: Boolean,
    onCancel: () -> Unit,
    onSave: (Order) -> Unit
) {
    // These states are remembered without keys. They are seeded from the order once, when the
    // dialog enters composition, and keep the user's edits across recompositions.
    val paymentState = remember { mutableStateOf(order.paymentMethod) }
    var payment by paymentState
    // The amount paid is prefilled with two decimals using a dot separator. Example: 12.5 becomes
    // "12.50", and 0 leaves the field empty.
    val paidState = remember {
        mutableStateOf(if (order.amountPaid > 0) String.format(Locale.UK, "%.2f", order.amountPaid) else "")
    }
    var paidText by paidState
    // The name, phone, address and note holders are passed to the save helper, which reads the
    // edited values from them.
    val nameState = remember { mutableStateOf(order.customerName) }
    var name by nameState
    val phoneState = remember { mutableStateOf(order.customerPhone) }
    var phone by phoneState
    val addressState = remember { mutableStateOf(order.deliveryAddress) }
    var address by addressState
    // The delivery charge field is always prefilled, even when it is 0, in which case it shows
    // "0.00".
    var charge by remember { mutableStateOf(String.format(Locale.UK, "%.2f", order.deliveryCharge)) }
    // The discount field starts empty when there is no discount, so nothing is prefilled.
    var discount by remember {
        mutableStateOf(if (order.discountAmount > 0) String.format(Locale.UK, "%.2f", order.discountAmount) else "")
    }
    val noteState = remember { mutableStateOf(order.kitchenNote) }
    var note by noteState

    // Parses an amount typed with either a comma or a dot as decimal separator.
    fun num(s: String) = s.replace(",", ".").toDoubleOrNull()

    // Live preview so the total updates while the charge or discount field changes.
    val previewCharge = num(charge) ?: order.deliveryCharge
    // An empty or unparsable discount previews as no discount, while an unparsable charge falls
    // back to the stored charge. Example: charge "3,5" parses to 3.5.
    val previewDiscount = num(discount) ?: 0.0
    // A copy with the previewed charge and discount. Its total is the figure drawn in the Total
    // row and the one handed to the save helper.
    val previewOrder = order.copy(deliveryCharge = previewCharge, discountAmount = previewDiscount)

    // The title uses the order's daily number, and its wording depends on the edit mode.
    DialogBox(
        title = (if (fullEdit) "Edit order #" else "Change payment #") + order.dailyNumber,
        onDismiss = onCancel,
        maxWidth = 640
    ) {
        // Capped at 560dp and scrollable, so a long order keeps the SAVE button below it on
        // screen.
        Column(modifier = Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState())) {
            // Item lines are shown read-only with their line totals. Only the order-level fields
            // can be edited here.
            order.items.forEach { it ->
                Row { Text(modifier = Modifier.weight(1f), text = "${it.quantity}× ${it.name}", color = C.muted, fontSize = 14.sp)
                      Text(text = money(currency, it.lineTotal), color = C.muted, fontSize = 14.sp) }
            }
            // The Total row shows the previewed total, so it changes while the charge or discount
            // is being typed.
            Row(modifier = Modifier.padding(top = 6.dp)) { Text(modifier = Modifier.weight(1f), text = "Total", color = Color.White, fontWeight = FontWeight.Bold)
                                                           Text(text = money(currency, previewOrder.total), color = Color.White, fontWeight = FontWeight.Bold) }

            // Payment can be changed in both modes.
            SectionTitle("Payment")
            // The three payment buttons share the row width equally.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chosen method's button takes its own colour and the others stay slate.
                // Example: after tapping CARD, only CARD is blue.
                listOf(
                    Triple(PaymentMethod.NONE, "NOT PAID", C.red),
                    Triple(PaymentMethod.CASH, "CASH", C.green),
                    Triple(PaymentMethod.CARD, "CARD", C.blue)
                ).forEach { (m, label, col) ->
                    SmallButton(
                        label = label,
                        color = if (payment == m) col else C.slate,
                        modifier = Modifier.weight(1f),
                        onClick = { payment = m }
                    )
                }
            }
            // Explains to staff without edit rights why only the payment buttons are shown.
            if (!fullEdit) {
                Text(modifier = Modifier.padding(top = 8.dp), text = "Only the admin can change amounts, the customer or the note.", color = C.muted, fontSize = 13.sp)
            }
            // Amount paid field, shown only when a payment method is set.
            if (fullEdit && payment != PaymentMethod.NONE) {
                // Setting NOT PAID removes this field. Its text stays in state and is still passed
                // to the save helper.
                Spacer(Modifier.height(8.dp))
                // Marked numeric. The text is passed to the save helper as typed.
                Field("Amount paid ($currency)", paidText, { paidText = it }, numeric = true)
            }

            // The customer section appears for deliveries, or for any order that already has a
            // customer name.
            if (fullEdit && (order.orderType == OrderType.DELIVERY || order.customerName.isNotEmpty())) {
                SectionTitle("Customer")
                // Name and phone share one row with equal weights, and the modifiers come from
                // FormRow.
                FormRow(floatArrayOf(1f, 1f)) { m ->
                    Field("Name", name, { name = it }, m[0])
                    Field("Phone", phone, { phone = it }, m[1])
                }
                // Address and delivery charge are shown only for deliveries. For other order types
                // the charge keeps its stored value.
                if (order.orderType == OrderType.DELIVERY) {
                    Spacer(Modifier.height(8.dp))
                    // The delivery address is edited as free text.
                    Field("Address", address, { address = it })
                    Spacer(Modifier.height(8.dp))
                    // Feeds previewCharge, so the Total row follows this field live.
                    Field("Delivery charge ($currency)", charge, { charge = it }, numeric = true)
                }
            }

            // The discount and the kitchen note can be edited only in full-edit mode.
            if (fullEdit) {
                SectionTitle("Discount")
                // Feeds previewDiscount. Clearing the field previews the total with no discount.
                Field("Discount amount ($currency)", discount, { discount = it }, numeric = true)
                SectionTitle("Kitchen note")
                // The kitchen note is edited as free text.
                Field("Note", note, { note = it })
            }
        }
        // Sits outside the scroll area, so it keeps the SAVE button below the capped list.
        Spacer(Modifier.height(12.dp))
        // Passes the state holders rather than their current values. The save helper reads each
        // field when it is tapped, together with the edit mode and the previewed order.
        BigButton("SAVE", C.green, modifier = Modifier.fillMaxWidth(), onClick = OrderEditDialogSave(
            fullEdit, order, onSave, previewOrder, paymentState, nameState, phoneState, addressState, noteState, paidState
        ))
    }
}

// Online orders: the order list, the detail of the selected order with accept, reject,
// next-step and print actions, and the reject confirmation dialog.
@Composable
fun OnlineOrdersScreen(onClose: () -> Unit) {
    // The list comes from the service's flow, so fetches and status changes made elsewhere redraw
    // the screen.
    val orders by OnlineOrdersService.orders.collectAsState()
    val settings by App.settings.collectAsState()
    // Holds only an id. The order shown is looked up in the current list on every recomposition.
    var selectedId by remember { mutableStateOf<Int?>(null) }
    // The same busy holder goes to every network action. The buttons read it to stay disabled
    // while a request runs.
    val busy = remember { mutableStateOf(false) }
    val working by busy
    // Actions write their result text into this holder, and the line under the buttons shows it.
    val msg = remember { mutableStateOf("") }
    val message by msg
    // The holder is kept so the reject action can close the dialog itself.
    val rejectingS = remember { mutableStateOf(false) }; var rejecting by rejectingS
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Pending orders come first, then higher ids. Example: ids 3 pending, 7 accepted and 5 pending
    // sort as 5, 3, 7.
    val sorted = orders.sortedWith(compareByDescending<OnlineOrder> { it.isPending }.thenByDescending { it.id })
    // Falls back to the newest pending order when nothing is chosen or the chosen order has left
    // the list. With no pending orders and no valid choice it is null.
    val current = sorted.firstOrNull { it.id == selectedId } ?: sorted.firstOrNull { it.isPending }

    // Keyed on Unit, so the fetch runs once when the screen opens, not on each recomposition.
    LaunchedEffect(Unit) { OnlineOrdersService.fetch() }
    // Drives the one-pane layout on a phone.
    val phone = isPhone()
    // On a phone only one pane is shown at a time; true while the detail pane is shown.
    var showDetail by remember { mutableStateOf(false) }
    // Back returns from the detail pane to the list on a phone only.
    BackHandler(phone && showDetail) { showDetail = false }

    Sheet(
        title = "ONLINE ORDERS",
        onClose = onClose,
        header = {
            Text(
                if (RestaurantLink.subdomain.isNotEmpty()) RestaurantLink.subdomain + ".ralsavio.net" else "Not linked to a restaurant",
                color = C.dim, fontSize = 13.sp, modifier = Modifier.padding(end = 14.dp))
            Text("Auto-accept", color = Color.White, fontSize = 14.sp)
            Switch(
                checked = settings.autoAcceptOnlineOrders,
                onCheckedChange = {
                    App.saveSettings(App.settings.value.copy(autoAcceptOnlineOrders = it))
                },
                modifier = Modifier.padding(horizontal = 8.dp)
            )
        },
        body = {
            Row(Modifier.fillMaxSize()) {
                // On a tablet the list is always shown at 400dp. On a phone it is hidden while the
                // detail pane is open.
                if (!(phone && showDetail)) {
                    // The list takes the full width on a phone and a fixed 400dp on a tablet.
                    val listW = if (phone) Modifier.fillMaxWidth() else Modifier.width(400.dp)
                    // The list background and the row background match, apart from the highlighted
                    // row.
                    LazyColumn(
                        listW.fillMaxHeight().background(C.panel2).padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The highlight follows current, so with no selection the newest pending
                        // order is highlighted.
                        items(sorted) { order ->
                            Column(
                                Modifier.fillMaxWidth()
                                    .background(if (order.id == current?.id) C.slate else C.panel2)
                                    .clickable {
                                        // Selecting an order also opens the detail pane, which
                                        // only changes the layout on a phone.
                                        selectedId = order.id
                                        // Opens the detail pane, which the phone layout checks.
                                        showDetail = true
                                    }
                                    .padding(10.dp)
                            ) {
                                // Shows the order number and status label in bold.
                                Text(order.number + "  " + order.statusLabel, color = Color.White, fontWeight = FontWeight.Bold)
                                // Shows the service label and the total in the configured
                                // currency.
                                Text(order.serviceLabel + "  " + money(settings.currency, order.total), color = C.muted)
                            }
                        }
                    }
                }

                // The detail pane takes the remaining width beside the list on a tablet.
                if (!phone || showDetail) {
                    // Uses tighter padding on a phone.
                    Column(Modifier.weight(1f).fillMaxHeight().padding(if (phone) 14.dp else 20.dp)) {
                        // The back button appears only on a phone, where the list is hidden.
                        if (phone) {
                            // Hides the detail pane and shows the list again.
                            SmallButton("‹  ALL ONLINE ORDERS", C.slate, onClick = { showDetail = false })
                            // Spacing below the back button.
                            Spacer(Modifier.height(10.dp))
                        }
                        // Reached when no order is chosen and none is pending.
                        if (current == null) {
                            // Shown when there is nothing to display.
                            Text("Choose an order on the left.", color = C.dim)
                        } else {
                            // The number, status and countdown are aligned on their
                            // baseline-bottom.
                            Row(verticalAlignment = Alignment.Bottom) {
                                // The number is drawn smaller on a phone.
                                Text(current.number, color = Color.White, fontSize = if (phone) 24.sp else 30.sp, fontWeight = FontWeight.Black)
                                // The status label is upper-cased here only.
                                Text("  " + current.statusLabel.uppercase(), color = C.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                // The countdown is shown only for a pending order that has a
                                // deadline.
                                if (current.isPending && current.acceptSecondsLeft != null) {
                                    // The non-null assertion follows the null check in the
                                    // condition above.
                                    val s = current.acceptSecondsLeft!!
                                    // Splits the seconds into minutes and zero-padded seconds.
                                    // Example: 125 shows "2:05".
                                    Text("   accept within ${s / 60}:${"%02d".format(s % 60)}", color = C.orange, fontWeight = FontWeight.Bold)
                                }
                            }
                            // Shows the service label.
                            Text(current.serviceLabel, color = C.muted, fontSize = 16.sp)
                            // Empty name or phone values are dropped before joining, so there is
                            // no stray separator. Example: a name with no phone shows just the
                            // name.
                            Text(listOf(current.customerName, current.customerPhone).filter { it.isNotEmpty() }.joinToString("   "),
                                color = Color.White, fontSize = 16.sp)
                            // The address is shown only when the service string equals "delivery".
                            if (current.service == "delivery") Text(current.deliveryAddress, color = C.muted, fontSize = 14.sp)
                            // The order note is prefixed with "Note:" and drawn in orange.
                            if (current.notes.isNotEmpty()) Text("Note: " + current.notes, color = C.orange, fontSize = 14.sp)

                            // Only the item lines scroll. The total and action buttons below stay
                            // fixed.
                            Column(Modifier.weight(1f).padding(vertical = 12.dp).verticalScroll(rememberScrollState())) {
                                // Each line shows its quantity, its name with optional options and
                                // notes text, and its line total.
                                for (line in current.items) {
                                    // Vertical padding between item lines.
                                    Row(Modifier.padding(vertical = 4.dp)) {
                                        // A fixed 50dp quantity column keeps the item names
                                        // aligned.
                                        Text("${line.quantity} x", modifier = Modifier.width(50.dp), color = Color.White, fontWeight = FontWeight.Bold)
                                        // The name column takes the remaining width.
                                        Column(Modifier.weight(1f)) {
                                            // Shows the item name.
                                            Text(line.name, color = Color.White, fontSize = 16.sp)
                                            // Options text is drawn only when it is present.
                                            if (line.optionsText.isNotEmpty()) Text(line.optionsText, color = hex("#90A4AE"), fontSize = 13.sp)
                                            // Line notes are drawn in orange only when present.
                                            if (line.notes.isNotEmpty()) Text(line.notes, color = C.orange, fontSize = 13.sp)
                                        }
                                        // The line total is formatted in the configured currency.
                                        Text(money(settings.currency, line.lineTotal), color = Color.White)
                                    }
                                }
                            }
                            // The total shares one line with the payment label.
                            Text("Total ${money(settings.currency, current.total)}  ·  ${current.paymentLabel}",
                                color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
                            // Spacing above the action buttons.
                            Spacer(Modifier.height(12.dp))
                            // On a phone the buttons keep a fixed width and the row scrolls
                            // sideways instead of squeezing them.
                            val rowMod = if (phone) Modifier.horizontalScroll(rememberScrollState()) else Modifier
                            // The buttons are spaced 10dp apart.
                            Row(modifier = rowMod, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // Each button is 130dp wide on a phone and an equal share of the
                                // width on a tablet.
                                val buttonMod = if (phone) Modifier.width(130.dp) else Modifier.weight(1f)
                                // While working is true, accept, reject and next-step are
                                // disabled, so a second request cannot start mid-flight.
                                // A null result becomes an empty string, which hides the message
                                // line below. Any returned text stays shown until the next action.
                                if (current.isPending) BigButton("ACCEPT", hex("#2E7D32"), buttonMod, enabled = !working, onClick = AcceptOrderAction(current, scope, busy, msg))
                                // Offered until the order is done. It only opens the confirmation,
                                // and the request is sent from the dialog.
                                if (!current.isDone) BigButton("REJECT", hex("#C62828"), buttonMod, enabled = !working) {
                                    // Opens the reject confirmation dialog.
                                    rejecting = true
                                }
                                // nextStep is a pair of the target status and the button label.
                                // When it is null there is no next-step button.
                                current.nextStep?.let { (status, label) ->
                                    BigButton(label, hex("#1565C0"), buttonMod, enabled = !working, onClick = UpdateOrderStatusAction(status, current, scope, busy, msg))
                                }
                                // PRINT is not gated by the busy flag and is hidden for pending
                                // and rejected orders.
                                if (!current.isPending && current.status != "rejected") {
                                    BigButton("PRINT", C.slate, buttonMod, onClick = PrintOrderAction(scope, current))
                                }
                            }
                            // The message line is hidden while the text is empty.
                            if (message.isNotEmpty()) Text(message, modifier = Modifier.padding(top = 8.dp), color = C.orange)
                        }
                    }
                }
            }
        }
    )

    // The dialog is tied to current, so it rejects whichever order is shown when it opens. Any
    // payment method other than "cash" adds the refund sentence.
    if (rejecting && current != null) AlertDialog(
        onDismissRequest = { rejecting = false },
        title = { Text("Reject order ${current.number}?") },
        text = { Text("The customer is told it was rejected." + if (current.paymentMethod != "cash") " A card payment is refunded." else "") },
        confirmButton = {
            TextButton(onClick = RejectOrderAction(rejectingS, current, scope, busy, msg)) { Text("Reject") }
        },
        dismissButton = { TextButton(onClick = { rejecting = false }) { Text("Cancel") } }
    )
}

/**
 * Shows totals since the last Z report with stat tiles, cash by order type, items sold and driver
 * figures, and prints X and Z reports. The figures are loaded again when the local tick changes or
 * the Z-closed value changes, so the tiles drop back once the day is closed. On a phone the
 * actions follow the figures; otherwise they sit in a fixed 300dp right-hand column.
 */
@Composable
fun ReportsScreen(onClose: () -> Unit, onOpen: (Screen) -> Unit = {}) {
    // Currency and other settings come from here.
    val settings by App.settings.collectAsState()
    // Read to decide zAllowed.
    val me by App.currentStaff.collectAsState()

    // Formats an amount of money for display.
    fun m(v: Double): String = String.format(Locale.UK, "%s%.2f", settings.currency, v)

    // Z report only for admins or staff allowed to print it; with no one signed in it is allowed.
    val zAllowed = me == null || me!!.isAdmin || me!!.canPrintZReport
    // tick and the Z-closed counter are the keys of the remembered figures,
    // so the figures are loaded again after a Z report.
    val tickState = remember { mutableIntStateOf(0) }
    // Read only as a remember key. The close-day helper receives tickState so it can bump it.
    val tick by tickState
    // A second reload trigger, so a Z close from anywhere refreshes these figures.
    val zClosed by App.zClosed.collectAsState()
    // Date() is read on each recomposition, while the remembered queries keep the value from their
    // own last run.
    val shiftFrom = Date()
    // All four queries share the same start, flag and keys, so they reload together.
    val summary = remember(tick, zClosed) { Db.shared.getDailySummary(shiftFrom, true) }
    // The items sold, listed in the order Db returns them.
    val top = remember(tick, zClosed) { Db.shared.getTopItems(shiftFrom, true) }
    // The per-driver rows for the Drivers section.
    val drivers = remember(tick, zClosed) { Db.shared.getDriverSummary(shiftFrom, true) }
    // The drawer-open count is shown as text and passed to the print helper.
    val drawerOpens = remember(tick, zClosed) { Db.shared.getCashDrawerCount(shiftFrom, true) }
    // Print status for the report printers.
    val printMsgState = remember { mutableStateOf("") }
    // The print helpers write the outcome here, and it is shown under the actions.
    val printMsg by printMsgState
    val printOkState = remember { mutableStateOf(true) }
    // Picks green or orange for the print message.
    val printOk by printOkState
    val confirmZState = remember { mutableStateOf(false) }
    // The holder goes to the close-day helper so it can close the dialog.
    var confirmZ by confirmZState
    // Print jobs run in this scope.
    val scope = rememberCoroutineScope()
    // Phone: the report stacks instead of using a right-hand action column.
    val narrow = isPhone()
    // The title states that the figures cover the time since the last Z report.
    Sheet("REPORTS — SINCE LAST Z REPORT", onClose) {
        // Padding is tighter on a phone.
        Row(
            modifier = Modifier.fillMaxSize().padding(if (narrow) 12.dp else 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The figures column scrolls, and on a phone it also holds the actions.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // Net is takings minus VAT. Example: revenue 120.00 with VAT 20.00 shows Net
                // 100.00.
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
                    // The tiles in each chunk share the width equally. The eight stats make four
                    // rows of two on a phone, or two rows of four.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Each label and value pair becomes one tile.
                        for ((k, v) in chunk) Stat(k, v, Modifier.weight(1f))
                    }
                }
                // Cash takings are split by order type.
                SectionTitle("Cash by order type")
                // The three cash figures come straight from the summary.
                val cashByType = listOf(
                    "Eat in cash" to m(summary.cashEatIn),
                    "Collection cash" to m(summary.cashCollection),
                    "Delivery cash" to m(summary.cashDelivery)
                )
                // Stacks the cash tiles on a phone and puts them in one row otherwise.
                if (narrow) {
                    // Phone: the cash stats stacked full width.
                    cashByType.forEachIndexed { i, (k, v) ->
                        if (i > 0) Spacer(Modifier.height(12.dp))
                        // Each tile takes the full width.
                        Stat(k, v, Modifier.fillMaxWidth())
                    }
                } else {
                    // Three equal tiles.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Each pair becomes one tile.
                        for ((k, v) in cashByType) Stat(k, v, Modifier.weight(1f))
                    }
                }
                // Phone: the actions go below the figures instead of the right-hand column.
                if (narrow) {
                    // Space between the figures and the actions.
                    Spacer(Modifier.height(16.dp))
                    // The phone copy of the right-hand actions column.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The drawer-open count since the last Z report.
                        Text(
                            "Cash drawer opened $drawerOpens times",
                            color = C.muted, fontSize = 14.sp
                        )
                        // Prints the figures already on screen, without closing the day. The
                        // outcome goes into the print message holders.
                        BigButton("PRINT X REPORT", C.blue, Modifier.fillMaxWidth(),
                            onClick = ReportsPrintLauncher(scope, shiftFrom, summary, drawerOpens, drivers, top, printOkState, printMsgState))
                        // Hidden for signed-in staff without admin or Z-report rights.
                        if (zAllowed) {
                            // Only opens the confirmation. The day is closed from the dialog.
                            BigButton("Z REPORT — CLOSE THE DAY", C.red, Modifier.fillMaxWidth()) {
                                // Shows the close-day confirmation.
                                confirmZ = true
                            }
                        }
                        // Explains the difference between the X and Z reports.
                        Text(
                            "The X report shows the totals without closing the day. The Z report closes the day: totals and order numbers start again.",
                            color = C.dim, fontSize = 12.sp
                        )
                        // Tax reports open their own screens.
                        Spacer(Modifier.height(8.dp))
                        // Navigation is left to the caller. The default onOpen does nothing.
                        BigButton("VAT REPORT (QUARTER)", hex("#6A1B9A"), Modifier.fillMaxWidth()) {
                            // Asks the caller to open the quarterly VAT report.
                            onOpen(Screen.VAT_REPORT)
                        }
                        // Also handed to the caller.
                        BigButton("VAT RETURN (MONTH)", hex("#E65100"), Modifier.fillMaxWidth()) {
                            // Asks the caller to open the monthly VAT return.
                            onOpen(Screen.VAT_RETURN)
                        }
                        // Shown only after a print action has set a message.
                        if (printMsg.isNotEmpty()) {
                            // Green after success, orange otherwise.
                            Text(printMsg, color = if (printOk) C.green else C.orange, fontSize = 14.sp)
                        }
                    }
                }
                // Lists each item's quantity, name and revenue.
                SectionTitle("Items sold")
                // Shown when nothing has been sold since the last Z report.
                if (top.isEmpty()) Text("Nothing yet.", color = C.dim)
                // Each item row puts the name on the left and its revenue on the right.
                for (t in top) Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The name takes the remaining width, so long names wrap.
                    Text("${t.quantity}x ${t.itemName}", color = Color.White, modifier = Modifier.weight(1f))
                    // Revenue in the configured currency.
                    Text(m(t.revenue), color = C.muted)
                }
                // The Drivers section appears only when there are driver rows.
                if (drivers.isNotEmpty()) {
                    // Section title for the driver figures.
                    SectionTitle("Drivers")
                    // The not-paid figure is appended only when it is above zero.
                    for (d in drivers) Text(
                        "${d.name}: ${d.orders} orders · cash ${m(d.cash)} · card ${m(d.card)}${if (d.notPaid > 0) " · not paid ${m(d.notPaid)}" else ""}",
                        color = Color.White, fontSize = 14.sp
                    )
                }
            }
            // The tablet actions column, with the same controls as the phone block.
            if (!narrow) Column(
                modifier = Modifier.width(300.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Cash drawer opens
                Text("Cash drawer opened $drawerOpens times", color = C.muted, fontSize = 14.sp)
                // X report = sales so far, report does not close the day
                BigButton("PRINT X REPORT", C.blue, Modifier.fillMaxWidth(),
                    onClick = ReportsPrintLauncher(scope, shiftFrom, summary, drawerOpens, drivers, top, printOkState, printMsgState))
                // Z report = closes the day and drops the figures to zero
                if (zAllowed) BigButton("Z REPORT — CLOSE THE DAY", C.red, Modifier.fillMaxWidth()) { confirmZ = true }
                Text(
                    "The X report shows the totals without closing the day. The Z report closes the day: totals and order numbers start again.",
                    color = C.dim, fontSize = 12.sp
                )
                // Tax reports open their own screens.
                Spacer(Modifier.height(8.dp))
                BigButton("VAT REPORT (QUARTER)", hex("#6A1B9A"), Modifier.fillMaxWidth()) {
                    onOpen(Screen.VAT_REPORT)
                }
                BigButton("VAT RETURN (MONTH)", hex("#E65100"), Modifier.fillMaxWidth()) {
                    onOpen(Screen.VAT_RETURN)
                }
                if (printMsg.isNotEmpty()) {
                    Text(printMsg, color = if (printOk) C.green else C.orange, fontSize = 14.sp)
                }
            }
        }
    }
    // Confirming hands over the tick holder so the figures can be reloaded, plus the print message
    // holders for the Z report outcome.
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
            TextButton(onClick = ReportsScreenCloseDayClick(scope, confirmZState, tickState, printOkState, printMsgState)) { Text("CLOSE THE DAY") }
        },
        dismissButton = {
            TextButton(onClick = { confirmZ = false }) { Text("CANCEL") }
        }
    )
}

/**
 * Returns the current text held by the state.
 */
private fun reportsScreenLambda81(state: MutableState<String>): String {
    // Reads the current value.
    return state.value
}

/**
 * Returns the current flag.
 */
private fun reportsScreenLambda84(state: MutableState<Boolean>): Boolean {
    // Reads the current value.
    return state.value
}

/**
 * Reads the flag.
 */
private fun reportsScreenLambda87(state: MutableState<Boolean>): Boolean {
    // Reads the current value.
    return state.value
}

/**
 * Reads the counter as a primitive int through intValue, without boxing.
 */
fun reportsScreenLambda73(state: MutableIntState): Int {
    // Reads intValue.
    return state.intValue
}

/**
 * Writes the flag into the given state, which recomposes its readers.
 */
fun reportsScreenLambda85(state: MutableState<Boolean>, value: Boolean) {
    // Sets the state value.
    state.value = value
}

/**
 * Writes the flag into the given state.
 */
fun reportsScreenLambda88(state: MutableState<Boolean>, value: Boolean) {
    // Sets the state value.
    state.value = value
}

/**
 * A bordered, rounded tile with a small dim label above a large bold value, centred. Its size
 * comes from the caller's modifier, such as a weight in a row or the full width on a phone.
 */
@Composable
private fun Stat(
    label: String,
    value: String,
    modifier: Modifier,
) {
    // The border is drawn before the clip and background, all with a 12dp corner radius.
    Column(
        modifier =
            modifier
                .border(1.dp, C.border, RoundedCornerShape(12.dp))
                .clip(RoundedCornerShape(12.dp))
                .background(C.card)
                .padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Label in small dim text.
        Text(label, color = C.dim, fontSize = 13.sp)
        // Value in large bold text.
        Text(value, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
    }
}

// Net sales are passed as revenue minus VAT.
suspend fun reportsScreenPrint(
    date: Date,
    summary: DailySummary,
    count: Int,
    drivers: List<DriverSummaryRow>,
    reportRows: List<ReportRow>,
    name: String,
): String? =
    PrintService.printZReport(
        date,
        summary.orders,
        summary.revenue,
        summary.vat,
        summary.revenue - summary.vat,
        summary.deliveries,
        summary.collections,
        summary.cash,
        summary.card,
        count,
        drivers,
        reportRows,
        App.settings.value,
        name,
        summary.cashEatIn,
        summary.cashCollection,
        summary.cashDelivery,
    )

/**
 * Reads the current settings from a State holder.
 */
private fun reportsScreenSettings(state: State<AppSettings>): AppSettings = state.value

/**
 * Formats an amount with the currency from the held settings. Example: a currency of "£" and 3.5
 * gives money("£", 3.5).
 */
private fun reportsScreenM(state: State<AppSettings>, value: Double): String =
    money(reportsScreenSettings(state).currency, value)
