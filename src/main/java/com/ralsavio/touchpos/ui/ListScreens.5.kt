package com.ralsavio.touchpos.ui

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import com.ralsavio.touchpos.net.OnlineOrder
import com.ralsavio.touchpos.net.OnlineOrdersService
import com.ralsavio.touchpos.net.RestaurantLink
import kotlinx.coroutines.launch

// Online orders: the order list, the detail of the selected order with accept, reject,
// next-step and print actions, and the reject confirmation dialog.
@Composable
fun OnlineOrdersScreen(onClose: () -> Unit) {
    val orders by OnlineOrdersService.orders.collectAsState()
    val settings by App.settings.collectAsState()
    var selectedId by remember { mutableStateOf<Int?>(null) }
    var working by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var rejecting by remember { mutableStateOf(false) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Pending orders come first, and within each group higher ids come first.
    val sorted = orders.sortedWith(compareByDescending<OnlineOrder> { it.isPending }.thenByDescending { it.id })
    // With nothing selected, or with the selected id no longer in the list, this falls back to the
    // first pending order. It is null only when nothing is selected and no order is pending.
    val current = sorted.firstOrNull { it.id == selectedId } ?: sorted.firstOrNull { it.isPending }

    // Keyed on Unit, so the fetch runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { OnlineOrdersService.fetch() }
    val phone = isPhone()
    // On a phone only one pane is shown at a time; true while the detail pane is shown.
    var showDetail by remember { mutableStateOf(false) }
    // Enabled only while a phone shows the detail pane. Back then returns to the list instead of
    // leaving the screen.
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
                    App.setSettings(App.settings.value.copy(autoAcceptOnlineOrders = it))
                },
                modifier = Modifier.padding(horizontal = 8.dp)
            )
        },
        body = {
            Row(Modifier.fillMaxSize()) {
                // The list is hidden only on a phone showing the detail pane. Otherwise both panes
                // sit side by side.
                if (!(phone && showDetail)) {
                    val listW = if (phone) Modifier.fillMaxWidth() else Modifier.width(400.dp)
                    LazyColumn(
                        listW.fillMaxHeight().background(C.panel2).padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        items(sorted) { order ->
                            Column(
                                Modifier.fillMaxWidth()
                                    .background(if (order.id == current?.id) C.slate else C.panel2)
                                    .clickable {
                                        // On a tablet, setting showDetail has no visible effect,
                                        // because the detail pane is always shown there.
                                        selectedId = order.id
                                        showDetail = true
                                    }
                                    .padding(10.dp)
                            ) {
                                Text(order.number + "  " + order.statusLabel, color = Color.White, fontWeight = FontWeight.Bold)
                                Text(order.serviceLabel + "  " + money(settings.currency, order.total), color = C.muted)
                            }
                        }
                    }
                }

                if (!phone || showDetail) {
                    Column(Modifier.weight(1f).fillMaxHeight().padding(if (phone) 14.dp else 20.dp)) {
                        if (phone) {
                            SmallButton("‹  ALL ONLINE ORDERS", C.slate, onClick = { showDetail = false })
                            Spacer(Modifier.height(10.dp))
                        }
                        if (current == null) {
                            Text("Choose an order on the left.", color = C.dim)
                        } else {
                            Row(verticalAlignment = Alignment.Bottom) {
                                Text(current.number, color = Color.White, fontSize = if (phone) 24.sp else 30.sp, fontWeight = FontWeight.Black)
                                Text("  " + current.statusLabel.uppercase(), color = C.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                if (current.isPending && current.acceptSecondsLeft != null) {
                                    // The value is read once so minutes and seconds come from the
                                    // same number. For example, 125 shows as 2:05.
                                    val s = current.acceptSecondsLeft!!
                                    Text("   accept within ${s / 60}:${"%02d".format(s % 60)}", color = C.orange, fontWeight = FontWeight.Bold)
                                }
                            }
                            Text(current.serviceLabel, color = C.muted, fontSize = 16.sp)
                            // Blank name or phone parts are dropped, so no stray separator
                            // appears.
                            Text(listOf(current.customerName, current.customerPhone).filter { it.isNotEmpty() }.joinToString("   "),
                                color = Color.White, fontSize = 16.sp)
                            if (current.service == "delivery") Text(current.deliveryAddress, color = C.muted, fontSize = 14.sp)
                            if (current.notes.isNotEmpty()) Text("Note: " + current.notes, color = C.orange, fontSize = 14.sp)

                            // The weight lets the item list take the remaining height and scroll.
                            // This keeps the total and the action buttons in view below it.
                            Column(Modifier.weight(1f).padding(vertical = 12.dp).verticalScroll(rememberScrollState())) {
                                for (line in current.items) {
                                    Row(Modifier.padding(vertical = 4.dp)) {
                                        Text("${line.quantity} x", modifier = Modifier.width(50.dp), color = Color.White, fontWeight = FontWeight.Bold)
                                        Column(Modifier.weight(1f)) {
                                            Text(line.name, color = Color.White, fontSize = 16.sp)
                                            if (line.optionsText.isNotEmpty()) Text(line.optionsText, color = hex("#90A4AE"), fontSize = 13.sp)
                                            if (line.notes.isNotEmpty()) Text(line.notes, color = C.orange, fontSize = 13.sp)
                                        }
                                        Text(money(settings.currency, line.lineTotal), color = Color.White)
                                    }
                                }
                            }
                            Text("Total ${money(settings.currency, current.total)}  ·  ${current.paymentLabel}",
                                color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
                            Spacer(Modifier.height(12.dp))
                            // On a phone the buttons get a fixed width inside a scrolling row,
                            // since a scrolling row has no fixed width to share. On a tablet they
                            // split the width equally.
                            val rowMod = if (phone) Modifier.horizontalScroll(rememberScrollState()) else Modifier
                            Row(modifier = rowMod, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                val buttonMod = if (phone) Modifier.width(130.dp) else Modifier.weight(1f)
                                // While working is true, accept, reject and next-step are
                                // disabled, so a second request cannot start mid-flight.
                                if (current.isPending) BigButton("ACCEPT", hex("#2E7D32"), buttonMod, enabled = !working) {
                                    scope.launch {
                                        working = true
                                        // A null result becomes an empty string, which hides the
                                        // message line below. Any returned text stays shown until
                                        // the next action.
                                        message = OnlineOrdersService.accept(current) ?: ""
                                        working = false
                                    }
                                }
                                // Reject only opens the confirmation dialog. The request is sent
                                // from the dialog's confirm button.
                                if (!current.isDone) BigButton("REJECT", hex("#C62828"), buttonMod, enabled = !working) {
                                    rejecting = true
                                }
                                // nextStep pairs a status with its button label. When it is null,
                                // no step button is shown.
                                current.nextStep?.let { (status, label) ->
                                    BigButton(label, hex("#1565C0"), buttonMod, enabled = !working) {
                                        scope.launch {
                                            working = true
                                            message = OnlineOrdersService.setStatus(current, status) ?: ""
                                            working = false
                                        }
                                    }
                                }
                                // Printing is offered for every order that is neither pending nor
                                // rejected.
                                if (!current.isPending && current.status != "rejected") {
                                    BigButton("PRINT", C.slate, buttonMod) {
                                        scope.launch { OnlineOrdersService.print(current) }
                                    }
                                }
                            }
                            if (message.isNotEmpty()) Text(message, modifier = Modifier.padding(top = 8.dp), color = C.orange)
                        }
                    }
                }
            }
        }
    )

    // The dialog also needs a current order. If current becomes null, the dialog disappears even
    // though rejecting is still true.
    if (rejecting && current != null) AlertDialog(
        onDismissRequest = { rejecting = false },
        title = { Text("Reject order ${current.number}?") },
        text = { Text("The customer is told it was rejected." + if (current.paymentMethod != "cash") " A card payment is refunded." else "") },
        confirmButton = {
            TextButton(onClick = {
                rejecting = false
                scope.launch {
                    // Reject shares the working flag, so the other action buttons are disabled
                    // while it runs.
                    working = true
                    message = OnlineOrdersService.reject(current) ?: ""
                    working = false
                }
            }) { Text("Reject") }
        },
        dismissButton = { TextButton(onClick = { rejecting = false }) { Text("Cancel") } }
    )
}
