/*
 * Builds and edits one ticket held in an OrderState: the menu grids and the ticket panel are drawn
 * first, then a layer of dialogs chosen by small pieces of remembered state. Taps on tiles, rows
 * and buttons either change the OrderState or set one of those states (dialog, editItem,
 * editPrice, optionsFor, tableDialog, customerDialog). The matching dialog is composed after the
 * main column and clears its state when it closes. The table, customer, note, discount and option
 * dialogs all write back into the same OrderState. Paying places the order and launches the
 * printing in App.scope, so the printing can outlive this screen after onDone is called.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Category
import com.ralsavio.touchpos.data.Customer
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.MenuItem
import com.ralsavio.touchpos.data.OrderItem
import com.ralsavio.touchpos.data.OrderType
import com.ralsavio.touchpos.data.PosTable
import com.ralsavio.touchpos.data.PostcodeEntry
import com.ralsavio.touchpos.data.TableStatus
import com.ralsavio.touchpos.net.PostcodeLookup
import kotlinx.coroutines.launch
import java.util.Locale

/** Notes offered as one-tap chips in the note dialogs. */
val QUICK_NOTES = listOf("No onion", "No salt", "No sauce", "Extra sauce", "Spicy", "Mild", "Well done", "Gluten free", "Takeaway box")

/**
 * The till's order screen: categories and items on the left, the ticket on the right (on a phone,
 * one at a time). A null [resumeOrderId] starts a new order of [type]; an id reopens that order.
 * [onDone] is called once the order is paid or sent to the kitchen, and also by CANCEL, which saves
 * nothing.
 */
@Composable
fun OrderScreen(type: OrderType, resumeOrderId: Int?, onDone: () -> Unit, onLogout: () -> Unit) {
    // Collected as State so that a settings change recomposes the screen; currency, VAT and
    // delivery flags below are read from it on every pass.
    val settings = App.settings.collectAsState()
    val staff = App.currentStaff.collectAsState()
    // Used only as a remember key: when it changes, the categories and items below are read again
    // from Db.
    val menuVersion = App.menuVersion.collectAsState()
    // The remember has no key, so the OrderState is built once per visit and a later change of
    // resumeOrderId is not picked up. If getFullOrder finds nothing, the state stays a fresh order
    // of type.
    val st = remember { OrderState(type).apply { resumeOrderId?.let { Db.shared.getFullOrder(it) }?.let { load(it) } } }
    val scope = rememberCoroutineScope()
    // Decides the layout: on a phone only one pane shows at a time, switched by showOrder.
    val phone = isPhone()
    val toast = remember { mutableStateOf<String?>(null) }
    // Names the open dialog, matched by the when after the main column: "note", "discount" or
    // "pay"; the empty string shows none.
    val dialog = remember { mutableStateOf("") }
    // editItem and editPrice hold an index into st.items. Each is checked against st.items.indices
    // before use, because lines can be removed while the value is still set.
    val editItem = remember { mutableStateOf<Int?>(null) }
    val editPrice = remember { mutableStateOf<Int?>(null) }
    // Set by a menu tile when an item is to be added with options; non-null opens the options
    // dialog.
    val optionsFor = remember { mutableStateOf<MenuItem?>(null) }
    val showOrder = remember { mutableStateOf(false) }
    // Starts open for an eat-in order that has no table yet, such as a new eat-in order; a resumed
    // order that already has a table starts with it closed.
    val tableDialog = remember { mutableStateOf(st.orderType == OrderType.EAT_IN && st.tableNumber.isEmpty()) }
    val customerDialog = remember { mutableStateOf(false) }
    // Collection orders take a name and phone only; they become a name-only customer.
    val name = remember { mutableStateOf(st.customer?.name ?: "") }
    // The name and phone fields are seeded from the customer of a resumed order, else empty.
    val phoneNo = remember { mutableStateOf(st.customer?.phone ?: "") }
    val contactFields = remember { OrderContactFields(name, phoneNo) }
    // Wraps a button action so that the typed collection contact is copied into st.customer just
    // before the action runs, not on each keystroke. If both fields are blank the customer is left
    // as it was; otherwise the existing customer, or a new Customer, is copied with the trimmed
    // name and phone, keeping its other fields.
    fun withContact(action: () -> Unit): () -> Unit = {
        if (st.orderType == OrderType.COLLECTION && (name.value.isNotBlank() || phoneNo.value.isNotBlank()))
            st.customer = (st.customer ?: Customer()).copy(name = name.value.trim(), phone = phoneNo.value.trim())
        action()
    }
    // Categories are read again only when menuVersion changes.
    val cats = remember(menuVersion.value) { Db.shared.getCategories() }
    // No key, so the chosen Category stays the same object after a menu reload; it starts as the
    // first category, or null when there are none.
    val category = remember { mutableStateOf(cats.firstOrNull()) }
    // Items are read again when the chosen category or menuVersion changes; with no category, a
    // null id is passed to getMenuItems.
    val items = remember(category.value, menuVersion.value) { Db.shared.getMenuItems(category.value?.id) }
    val cur = settings.value.currency

    Column(Modifier.fillMaxSize().background(C.bg)) {
        Row(Modifier.fillMaxWidth().background(C.panel2).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Header title: the order type's display text, with " · " and the table appended when
            // a table is set, e.g. table "5" gives "… · 5".
            Text(st.orderType.display + (if (st.tableNumber.isNotEmpty()) " · ${st.tableNumber}" else ""),
                Modifier.weight(1f), color = Color(st.orderType.color), fontSize = 20.sp, fontWeight = FontWeight.Black)
            SmallButton("DRAWER", C.slate, onClick = OpenCashDrawerAction(scope, staff, toast))
            SmallButton("CANCEL", C.slate, onClick = onDone)
            SmallButton("LOG OUT", C.red.copy(alpha = 0.6f), onClick = onLogout)
        }
        Row(Modifier.weight(1f).fillMaxWidth()) {
            // On a tablet both panes show side by side in weights 1.6 to 1; on a phone the menu
            // pane shows only while showOrder is false.
            if (!phone || !showOrder.value) Column(Modifier.weight(1.6f).fillMaxHeight().padding(6.dp)) {
                // The category grid is capped at 180dp, so a long list of categories scrolls
                // inside it and does not push the item grid down.
                LazyVerticalGrid(GridCells.Adaptive(120.dp), Modifier.fillMaxWidth().heightIn(max = 180.dp)) {
                    items(cats.size, key = OrderScreenItemsKey(OrderScreenCategoryId, cats),
                        span = CategoryItemSpan({ GridItemSpan(1) }, cats),
                        contentType = CategoryItemContentType(OrderScreenNullContentType, cats)) { CategoryItemContent(cats, category, it) }
                }
                LazyVerticalGrid(GridCells.Adaptive(130.dp), Modifier.weight(1f).fillMaxWidth().padding(top = 6.dp)) {
                    items(items.size, key = MenuItemKey(MenuItemId, items), span = MenuItemSpan({ GridItemSpan(1) }, items),
                        contentType = MenuItemContentType(MenuItemNullContentType, items)) { MenuItemContent(items, settings, st, toast, optionsFor, it) }
                }
                // Phone-only summary button: the count sums quantities, so 2 colas and 1 chips
                // read "ORDER (3)". Tapping switches to the ticket pane.
                if (phone) BigButton("ORDER (${st.items.sumOf { it.quantity }})  ${money(cur, st.total)}", C.green, Modifier.fillMaxWidth()) { showOrder.value = true }
            }
            // The ticket pane shows on a tablet, or on a phone once showOrder is true; "‹ MENU"
            // switches back.
            if (!phone || showOrder.value) Column(Modifier.weight(1f).fillMaxHeight().background(C.panel).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (phone) SmallButton("‹ MENU", C.slate, Modifier.fillMaxWidth(), onClick = HideOrderAction(showOrder))
                // The line under the header depends on the order type: a table picker, contact
                // fields or a customer picker.
                when (st.orderType) {
                    OrderType.EAT_IN -> SmallButton(if (st.tableNumber.isEmpty()) "CHOOSE TABLE" else "TABLE ${st.tableNumber}", C.green,
                        Modifier.fillMaxWidth()) { tableDialog.value = true }
                    // The collection fields sit in two equal columns; what is typed stays in name
                    // and phoneNo until withContact copies it into the order.
                    OrderType.COLLECTION -> FormRow(floatArrayOf(1f, 1f)) { m -> contactFields(m) }
                    OrderType.DELIVERY -> {
                        val c = st.customer
                        // The button shows the chosen customer's name and phone, or a prompt when
                        // none is set; tapping it opens CustomerDialog.
                        SmallButton(if (c == null) "CHOOSE CUSTOMER" else "${c.name}  ${c.phone}", C.blue, Modifier.fillMaxWidth()) { customerDialog.value = true }
                        if (c != null) Text(c.fullAddress, color = C.lightBlue, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
                // The ticket lines are built by OrderPanelItems, which is handed editItem and
                // editPrice so that taps on a row can open the edit dialogs below.
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp),
                    content = OrderPanelItems(st, toast, editItem, settings, editPrice))
                if (st.kitchenNote.isNotEmpty()) Text("Kitchen: ${st.kitchenNote}", color = C.orange, fontSize = 13.sp)
                TotalLine("Subtotal", money(cur, st.subtotal))
                if (st.orderType == OrderType.DELIVERY)
                    // The delivery line appends the matched zone's name when there is one. It
                    // reads "FREE" only when the charge is exactly 0.0 and delivery is enabled;
                    // with delivery disabled a zero charge is shown as money.
                    TotalLine("Delivery" + (st.matchedZone?.let { " (${it.name})" } ?: ""), if (st.deliveryCharge == 0.0 && settings.value.deliveryEnabled) "FREE" else money(cur, st.deliveryCharge))
                // The discount row shows only for a positive discount, with ✕ to remove it.
                if (st.discount > 0) Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { TotalLine("Discount", "-" + money(cur, st.discount)) }
                    QtyButton("✕", ClearDiscountAction(st))
                }
                // VAT shows only when enabled, labelled "(incl.)" when prices already include it.
                if (settings.value.vatEnabled) TotalLine(if (settings.value.vatInclusive) "VAT (incl.)" else "VAT", money(cur, st.taxAmount))
                Row { Text("TOTAL", Modifier.weight(1f), color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Black)
                    Text(money(cur, st.total), color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Black) }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    SmallButton("NOTE", C.slate, Modifier.weight(1f), onClick = OpenNoteDialog(dialog))
                    SmallButton("DISCOUNT", C.slate, Modifier.weight(1f), onClick = OpenDiscountDialog(dialog))
                    SmallButton("CLEAR", C.slate, Modifier.weight(1f), onClick = ClearOrderAction(st))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // KITCHEN and PAY are disabled on an empty ticket; for each, withContact
                    // stores the collection contact before the wrapped action runs.
                    BigButton("KITCHEN", C.orange, Modifier.weight(1f), enabled = st.items.isNotEmpty(), onClick = withContact(SendToKitchenAction(st, onDone)))
                    BigButton("PAY", C.green, Modifier.weight(1f), enabled = st.items.isNotEmpty(), onClick = withContact(OpenPayDialog(dialog)))
                }
            }
        }
        // A toast, when set, shows as a red bar along the bottom until it is tapped.
        toast.value?.let { t ->
            Text(t, Modifier.fillMaxWidth().background(C.red).clickable { toast.value = null }.padding(12.dp),
                color = C.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }

    // --- Dialogs ---
    val close = { dialog.value = "" }
    // For "pay", sendToKitchen runs before place, and the kitchen copy is then given the placed
    // order's payment method, amount paid and status. For example, with 20.00 tendered on a 12.50
    // total, the order is placed with 12.50 and the receipt copy carries 20.00.
    when (dialog.value) {
        "note" -> NoteDialog("KITCHEN NOTE", st.kitchenNote, close) { st.kitchenNote = it; close() }
        "discount" -> DiscountDialog(st.subtotal, cur, close) { st.discount = it; close() }
        "pay" -> PaymentDialog(st.total, cur, atTill = true, onDismiss = close, onSettle = { tendered, method ->
            // Only what the kitchen has not had yet goes on the docket, with the order's payment; the order
            // stores what was taken (at most its total), and the receipt shows the tendered cash and change.
            val kitchen = st.sendToKitchen()
            val o = st.place(minOf(tendered, st.total), method)
            App.scope.launch { OrderScreenPrintOrder(method, kitchen.copy(paymentMethod = o.paymentMethod, amountPaid = o.amountPaid, status = o.status), o.copy(amountPaid = tendered)).invoke(this) }
            close(); onDone()
        })
    }
    // Options for an item being added: the choices are remembered per item, so ticks survive
    // recomposition, and the note starts empty for each item.
    optionsFor.value?.let { mi ->
        val opts = remember(mi) { Db.shared.getItemOptions(mi.id).map { SelOption(it) } }
        val note = remember(mi) { mutableStateOf("") }
        ItemOptionsDialog(mi.name, opts, note, cur, "ADD", { optionsFor.value = null }) {
            // Only the ticked options are passed in with the note; clearing optionsFor closes the
            // dialog.
            st.addWithOptions(mi, opts.filter { it.selected }, note.value); optionsFor.value = null
        }
    }
    // Edits an existing line; an index that is no longer in st.items shows nothing.
    editItem.value?.takeIf { it in st.items.indices }?.let { i ->
        val item = st.items[i]
        // Keyed by the line's uid so that another line gets fresh choices; restore ticks those
        // saved on this line.
        val opts = remember(item.uid) { Db.shared.getItemOptions(item.menuItemId).map { SelOption(it).also { o -> o.restore(item.options) } } }
        val note = remember(item.uid) { mutableStateOf(item.notes ?: "") }
        // On DONE, ItemEditDialogConfirm is given a callback that replaces line i and closes the
        // dialog.
        ItemOptionsDialog(item.name, opts, note, cur, "DONE", { editItem.value = null },
            ItemEditDialogConfirm(opts, { st.replace(i, it); editItem.value = null }, item, note))
    }
    // Price editor: a comma is read as a decimal point, so "3,50" becomes 3.5; text that still
    // fails to parse closes the dialog without a change.
    editPrice.value?.takeIf { it in st.items.indices }?.let { i ->
        val item = st.items[i]
        TextDialog("Price each", price(item.unitPrice), { editPrice.value = null }) { t ->
            t.replace(',', '.').toDoubleOrNull()?.let { st.replace(i, item.copy(unitPrice = it)) }
            editPrice.value = null
        }
    }
    // The table dialog writes st.tableNumber, or loads another order, itself; here it is only
    // closed.
    if (tableDialog.value) TableDialog(st) { tableDialog.value = false }
    // A customer chosen or saved in the dialog becomes the order's customer, and the dialog
    // closes.
    if (customerDialog.value) CustomerDialog({ customerDialog.value = false }) { st.customer = it; customerDialog.value = false }
}

/** Marks this choice as it stands in a saved line's options ("Set::display"). */
private fun SelOption.restore(saved: List<String>) {
    // Saved entries have the form "Set::text"; only those of this option's set are kept, cut to
    // the text after "::". For example, "Sauce::NO Mayo" for option Mayo in set Sauce gives mine =
    // ["NO Mayo"], so isNo is true.
    val mine = saved.filter { it.substringBefore("::") == option.setName }.map { it.substringAfter("::") }
    isNo = "NO ${option.name}" in mine
    // FREE applies only to an option that carries a charge and was saved under its bare name.
    isFree = option.extraCharge > 0 && option.name in mine
    // Ticked when marked NO or FREE, when saved under its bare name, or when saved with a price
    // after two spaces and "+", e.g. "Cheese  +0.50".
    selected = isNo || isFree || mine.any { it == option.name || it.startsWith(option.name + "  +") }
}

/**
 * One totals row: the label takes the spare width, so the value sits at the right edge.
 */
@Composable
private fun TotalLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), color = C.muted, fontSize = 15.sp)
        Text(value, color = C.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A menu or category tile: name, an optional price line and an optional corner badge. */
@Composable
internal fun Tile(name: String, color: Color, subtitle: String?, badge: String?, onClick: () -> Unit) {
    // While touching is true the tile is drawn at 70% alpha; awaitTileTouch is given this state
    // for each gesture.
    val touching = remember { mutableStateOf(false) }
    // pointerInput is keyed on Unit, so the gesture loop is started once per tile; clickable still
    // handles the tap itself.
    Box(Modifier.padding(4.dp).fillMaxWidth().height(78.dp).clip(RoundedCornerShape(10.dp))
        .background(if (touching.value) color.copy(alpha = 0.7f) else color)
        .pointerInput(Unit) { awaitEachGesture { awaitTileTouch(touching) } }
        .clickable(onClick = onClick).padding(8.dp)) {
        Text(name, Modifier.align(Alignment.TopStart), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (subtitle != null) Text(subtitle, Modifier.align(Alignment.BottomStart), color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        // The badge sits in the bottom-right corner on a dark rounded backing.
        if (badge != null) Text(badge, Modifier.align(Alignment.BottomEnd).clip(RoundedCornerShape(6.dp)).background(Color.Black.copy(alpha = 0.45f))
            .padding(horizontal = 5.dp, vertical = 1.dp), color = C.orange, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * A 32dp square button, used for ✕ and similar small actions.
 */
@Composable
internal fun QtyButton(label: String, onClick: () -> Unit) {
    Box(Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(C.slate).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Text(label, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Names an option, with a "NO " prefix when it is marked NO.
 */
@Composable
internal fun OptionLabel(o: SelOption, currency: String) {
    Column {
        Text(if (o.isNo) "NO ${o.option.name}" else o.option.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // The price line shows only for a charged option not marked NO; "FREE" replaces the
        // amount.
        if (o.option.extraCharge > 0 && !o.isNo)
            Text(if (o.isFree) "FREE" else "+" + money(currency, o.option.extraCharge), color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
    }
}

/** The options of one item (NO / FREE marks a choice) and its note; [onConfirm] takes them. */
@Composable
private fun ItemOptionsDialog(title: String, opts: List<SelOption>, note: MutableState<String>, currency: String, confirm: String,
                              onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // The two marking modes are passed to each option cell; each toggle is handed both states.
    val noMode = remember { mutableStateOf(false) }
    val freeMode = remember { mutableStateOf(false) }
    val editingNote = remember { mutableStateOf(false) }
    DialogBox(title, onDismiss, maxWidth = 720) {
        // Capped at 520dp and scrollable, so a long option list keeps the confirm button
        // reachable.
        Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
            if (opts.isNotEmpty()) {
                Row(Modifier.padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SmallButton("NO", if (noMode.value) C.red else C.slate, onClick = NoModeToggle(noMode, freeMode))
                    SmallButton("FREE", if (freeMode.value) C.green else C.slate, onClick = FreeModeToggle(freeMode, noMode))
                }
                FlowRowCompat(opts.size) { ItemEditOptionCell(opts, noMode, freeMode, currency, it) }
            }
            Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(if (note.value.isEmpty()) "No note" else "Note: ${note.value}", Modifier.weight(1f), color = C.orange, fontSize = 14.sp)
                SmallButton("NOTE", C.slate, onClick = EditingNoteOpener(editingNote))
            }
            BigButton(confirm, C.green, Modifier.fillMaxWidth(), onClick = onConfirm)
        }
    }
    // The nested note dialog writes into the note state shared with the caller, which reads
    // note.value when the line is confirmed.
    if (editingNote.value) NoteDialog("NOTE", note.value, { editingNote.value = false }) { note.value = it; editingNote.value = false }
}

/** A free-text note with the QUICK_NOTES chips; SAVE hands back the trimmed text. */
@Composable
private fun NoteDialog(title: String, initial: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // Remembered without a key, so initial is read only when the dialog first appears.
    val t = remember { mutableStateOf(initial) }
    val chip = remember { NoteDialogQuickNoteChip(t) }
    DialogBox(title, onDismiss) {
        Field(title, t.value, NoteDialogTextChange(t), singleLine = false)
        // One chip per entry of QUICK_NOTES, laid out in a flowing row.
        Box(Modifier.padding(vertical = 8.dp)) { FlowRowCompat(QUICK_NOTES.size) { chip(it) } }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            BigButton("CLEAR", C.slate, Modifier.weight(1f), onClick = NoteDialogClear(t))
            BigButton("SAVE", C.green, Modifier.weight(1f), onClick = NoteDialogSave(onSave, t))
        }
    }
}

/** A discount as an amount, or as a percent of the subtotal. */
@Composable
private fun DiscountDialog(subtotal: Double, currency: String, onDismiss: () -> Unit, onApply: (Double) -> Unit) {
    val amount = remember { mutableStateOf("") }
    val percent = remember { mutableStateOf(false) }
    // Accepts a comma as the decimal point; empty or unparsable text counts as 0.0.
    val typed = amount.value.replace(',', '.').toDoubleOrNull() ?: 0.0
    // In percent mode the amount is rounded to cents: subtotal 23.45 at 10 gives 234.5, which
    // rounds to 235, so 2.35.
    val computed = if (percent.value) Math.round(subtotal * typed) / 100.0 else typed
    DialogBox("DISCOUNT", onDismiss) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SmallButton("AMOUNT $currency", if (!percent.value) C.blue else C.slate, onClick = PercentModeOff(percent))
            SmallButton("PERCENT %", if (percent.value) C.blue else C.slate, onClick = PercentModeOn(percent))
        }
        Field(if (percent.value) "Percent" else "Amount", amount.value, DiscountAmountChange(amount), numeric = true)
        if (percent.value) Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The 5, 10, 15 and 20 percent buttons hand the subtotal and their percent to
            // PercentDiscountApply, without going through APPLY.
            for (p in listOf(5, 10, 15, 20)) SmallButton("$p%", C.slate, onClick = PercentDiscountApply(onApply, subtotal, p))
        }
        Text("Discount: ${money(currency, computed)}", color = C.text, fontSize = 16.sp, modifier = Modifier.padding(vertical = 6.dp))
        // APPLY passes the amount shown in the preview line.
        BigButton("APPLY", C.green, Modifier.fillMaxWidth(), onClick = DiscountComputedApply(onApply, computed))
    }
}

/** Eat-in tables: a free table is taken; an occupied one offers to reopen its open order. */
@Composable
private fun TableDialog(st: OrderState, onDismiss: () -> Unit) {
    // The tables are read once, when the dialog first appears.
    val tables = remember { Db.shared.getTables() }
    val occupied = remember { mutableStateOf<PosTable?>(null) }
    DialogBox("TABLE", onDismiss, maxWidth = 640) {
        FlowRowCompat(tables.size) { i ->
            val t = tables[i]
            // Each button shows the table name and status label in the status colour.
            SmallButton("${t.name}\n${t.status.label}", Color(t.status.color), Modifier.padding(4.dp)) {
                // An occupied table other than this order's own asks for confirmation first; any
                // other table, including the current one, is taken at once.
                if (t.status == TableStatus.OCCUPIED && t.name != st.tableNumber) occupied.value = t
                else { st.tableNumber = t.name; onDismiss() }
            }
        }
    }
    // Confirmation for an occupied table; dismissing it or CANCEL only clears the choice.
    occupied.value?.let { t ->
        DialogBox("${t.name} is occupied", TableDialogClearOccupied(occupied)) {
            Text("Open the order on this table?", color = C.text, fontSize = 16.sp)
            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                BigButton("CANCEL", C.slate, Modifier.weight(1f), onClick = TableDialogClearOccupied(occupied))
                BigButton("OPEN ORDER", C.green, Modifier.weight(1f)) {
                    // Loads the table's open order into this screen; if none is found, the table
                    // is just taken.
                    val o = Db.shared.getOpenOrderForTable(t.name)
                    if (o != null) st.load(o) else st.tableNumber = t.name
                    occupied.value = null; onDismiss()
                }
            }
        }
    }
}

/** Delivery customer: search saved customers by phone or name, or add one. */
@Composable
private fun CustomerDialog(onDismiss: () -> Unit, onChoose: (Customer) -> Unit) {
    // One dialog in two modes: search while editing is null, and CustomerDetails once a customer
    // is being edited.
    val query = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<Customer?>(null) }
    DialogBox("CUSTOMER", onDismiss, maxWidth = 640) {
        val c = editing.value
        if (c == null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Field("Phone or name", query.value, { query.value = it }, Modifier.weight(1f))
                SmallButton("✕", C.slate, onClick = ClearSearchAction { query.value = it })
            }
            // The search runs only for two or more trimmed characters, so "07" searches and "0"
            // lists nothing.
            val found = remember(query.value) { if (query.value.trim().length >= 2) Db.shared.searchCustomers(query.value.trim()) else emptyList() }
            // The row builder is remembered per result list and passes the picked customer to
            // onChoose.
            val row = remember(found) { CustomerItem(found, onChoose) }
            LazyColumn(Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(found.size, key = OrderScreenItemsKey(CustomerIdSelector, found), contentType = OrderScreenNullContentType) { with(row) { invoke(it) } }
            }
            BigButton("NEW CUSTOMER", C.blue, Modifier.fillMaxWidth().padding(top = 8.dp)) {
                val q = query.value.trim()
                // A new customer is prefilled from the query: text with any digit goes to the
                // phone, e.g. "07700", and other text to the name.
                editing.value = if (q.any { it.isDigit() }) Customer(phone = q) else Customer(name = q)
            }
        } else CustomerDetails(c, { editing.value = it }) {
            val named = it.copy(name = it.name.trim().split(" ").joinToString(" ", transform = CapitalizeWord))
            Db.shared.addPostcodeIfNew(named.street, named.postcode, named.town)
            onChoose(Db.shared.saveCustomer(named))
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CustomerDetails(c: Customer, onChange: (Customer) -> Unit, onSave: (Customer) -> Unit) {
    val scope = rememberCoroutineScope()
    val showStreets = remember { mutableStateOf(false) }
    val found = remember { mutableStateOf<List<PostcodeEntry>>(emptyList()) }
    val msg = remember { mutableStateOf("") }
    val lower = remember { BringIntoViewRequester() }
    // Picking an address fills the postcode and town, keeps the typed street when the entry has
    // none, then hides all suggestions.
    val pick = { e: PostcodeEntry ->
        onChange(c.copy(postcode = e.postcode, street = e.street.ifEmpty { c.street }, town = e.town))
        found.value = emptyList(); showStreets.value = false
    }
    Column(Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState())
        .pointerInput(Unit) { detectTapGestures(onTap = CustomerDialogOffsetListener) }) {
        Field("Name", c.name, CustomerNameChange(onChange, c))
        Field("Phone", c.phone, { onChange(c.copy(phone = it)) }, numeric = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Field("Postcode", c.postcode, { onChange(c.copy(postcode = it.uppercase(Locale.ROOT))) }, Modifier.weight(1f))
            // The lookup runs in a coroutine; msg reports an empty result and is cleared when
            // something is found.
            SmallButton("FIND", C.blue) {
                scope.launch {
                    // The local postcode cache first, then the online lookup.
                    found.value = Db.shared.searchPostcodes(c.postcode).ifEmpty { PostcodeLookup.lookup(c.postcode) }
                    msg.value = if (found.value.isEmpty()) "No address found for ${c.postcode}" else ""
                }
            }
        }
        if (msg.value.isNotEmpty()) Text(msg.value, color = C.orange, fontSize = 14.sp)
        // Each address found by FIND is a button that fills the address fields.
        found.value.forEach { e -> SmallButton(e.display, C.card, Modifier.fillMaxWidth().padding(vertical = 2.dp)) { pick(e) } }
        // The house number takes 0.3 of the row against 1 for the street.
        FormRow(floatArrayOf(0.3f, 1f)) { m ->
            Field("No.", c.houseNumber, CustomerHouseNumberChange(onChange, c), m[0])
            Field("Street", c.street, CustomerStreetChange(onChange, c, showStreets), m[1])
        }
        // Street suggestions show from three characters, while showStreets is set by
        // CustomerStreetChange.
        if (showStreets.value && c.street.length >= 3) {
            // Re-searched only when the street text changes, and limited to the first six matches.
            val streets = remember(c.street) { Db.shared.searchPostcodes(c.street).take(6) }
            streets.forEach { e -> SmallButton(e.display, C.card, Modifier.fillMaxWidth().padding(vertical = 2.dp)) { pick(e) } }
        }
        // When Town gains focus, the requester scrolls the column so the field comes into view.
        Field("Town", c.town, CustomerTownChange(onChange, c), Modifier.bringIntoViewRequester(lower)
            .onFocusEvent { if (it.isFocused) scope.launch { bringFieldIntoView(lower) } })
        Field("Notes", c.notes, CustomerNotesChange(onChange, c))
        // Saves the details exactly as they stand in c; the caller trims and capitalizes the name.
        BigButton("SAVE CUSTOMER", C.green, Modifier.fillMaxWidth().padding(top = 8.dp)) { onSave(c) }
    }
}
