package com.ralsavio.touchpos.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.AppSettings
import com.ralsavio.touchpos.data.Customer
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.Driver
import com.ralsavio.touchpos.data.MenuItem
import com.ralsavio.touchpos.data.Order
import com.ralsavio.touchpos.data.OrderItem
import com.ralsavio.touchpos.data.OrderStatus
import com.ralsavio.touchpos.data.OrderType
import com.ralsavio.touchpos.data.PaymentMethod
import com.ralsavio.touchpos.data.VatMath
import com.ralsavio.touchpos.data.toOrderItem
import com.ralsavio.touchpos.net.SyncService
import com.ralsavio.touchpos.net.WebZone
import com.ralsavio.touchpos.net.WebZoneService
import java.util.Date

/**
 * Holds the in-progress ticket. Pricing (totals/VAT/delivery) uses the shared VatMath.
 */
class OrderState(type: OrderType) {
    val db = Db.shared
    val s: AppSettings get() = App.settings.value

    var orderType by mutableStateOf(type)
    var tableNumber by mutableStateOf("")
    var customer by mutableStateOf<Customer?>(null)
    var driver by mutableStateOf<Driver?>(null)
    var discount by mutableStateOf(0.0)
    var kitchenNote by mutableStateOf("")
    val items: SnapshotStateList<OrderItem> = mutableStateListOf<OrderItem>()

    var loadedId: Int? = null
    var loadedCreatedAt: Date? = null
    var loadedDaily = 0
    var loadedGlobal = 0

    val subtotal: Double get() = items.sumOf { it.lineTotal }

    val deliveryCharge: Double get() {
        if (orderType != OrderType.DELIVERY || !s.deliveryEnabled) return 0.0
        // A threshold of 0 or below turns free delivery off.
        if (s.freeDeliveryThreshold > 0 && subtotal >= s.freeDeliveryThreshold) return 0.0
        // A matched online zone's fee overrides postcode area pricing and the flat charge. The
        // free-delivery threshold still wins over all of them.
        matchedZone?.let { return it.fee }
        val pc = customer?.postcode ?: ""
        if (s.useAreaPricing && pc.isNotEmpty())
            db.deliveryChargeForPostcode(pc)?.let { return it }
        return s.deliveryCharge
    }

    /** Online-ordering zone containing this delivery address (if any). */
    val matchedZone: WebZone? get() =
        if (orderType != OrderType.DELIVERY) null
        else customer?.let { WebZoneService.match(it.fullAddress) }

    val taxAmount: Double
        get() = VatMath.amount(items, deliveryCharge, s.taxRate, s.vatEnabled, s.vatInclusive)

    val total: Double
        get() {
            // Inclusive VAT is already within the prices; exclusive VAT is added.
            val vatAdd = if (!s.vatInclusive && s.vatEnabled) taxAmount else 0.0
            // Clamped at zero, so a discount larger than the bill gives 0. For example, 10 + 2
            // delivery - 15 discount gives 0, not -3.
            return maxOf(0.0, subtotal + vatAdd + deliveryCharge - discount)
        }

    /** "Item — reason" if more is wanted than what's in stock (accounting for
     *  lines already gone to the kitchen), else null. */
    fun stockProblem(menuItemId: Int, name: String): String? {
        val si = db.stockInfo(menuItemId) ?: return null
        if (!si.first) return null
        val total = items.filter { it.menuItemId == menuItemId }.sumOf { it.quantity }
        val sent = sentToKitchen.filter {
            // Keys begin with the menu item id followed by "|", so this matches every sent line
            // for that item, whatever its notes or options.
            it.first.substringBefore("|") == menuItemId.toString()
        }.sumOf { it.second }
        // Flags once the lines not yet sent reach the stock level. For example, stock 3 with 5 on
        // the ticket and 2 already sent gives 3 - 3 = 0, so "only 3 in stock".
        return if (si.second - (total - sent) <= 0)
            if (si.second <= 0) "$name — sold out" else "$name — only ${si.second} in stock"
        else null
    }

    fun add(item: MenuItem) {
        // Only plain lines are merged. A line with options or notes is never bumped by a plain
        // add.
        val i = items.indexOfFirst { it.menuItemId == item.id && it.options.isEmpty() && it.notes == null }
        if (i >= 0) items[i] = items[i].copy(quantity = items[i].quantity + 1)
        else items.add(item.toOrderItem())
    }

    fun addWithOptions(item: MenuItem, sel: List<SelOption>, note: String) {
        val n = note.trim().ifEmpty { null }
        val opts = sel.map { "${it.option.setName}::${it.display}" }
        // Options marked NO or free add no charge.
        val charge = sel.filter { !it.isNo && !it.isFree }.sumOf { it.option.extraCharge }
        items.add(item.toOrderItem(notes = n, options = opts, optionsCharge = charge))
    }

    fun inc(i: Int) { items[i] = items[i].copy(quantity = items[i].quantity + 1) }
    fun remove(i: Int) { if (i in items.indices) items.removeAt(i) }

    /** Replace a line in place. */
    fun replace(i: Int, item: OrderItem) { if (i in items.indices) items[i] = item }

    fun dec(i: Int) {
        // Decrementing a quantity of 1 removes the line.
        if (items[i].quantity <= 1) items.removeAt(i)
        else items[i] = items[i].copy(quantity = items[i].quantity - 1)
    }

    fun load(o: Order) {
        loadedId = o.id
        loadedCreatedAt = o.createdAt
        loadedDaily = o.dailyNumber
        loadedGlobal = o.globalNumber
        orderType = o.orderType
        tableNumber = o.tableNumber
        discount = o.discountAmount
        kitchenNote = o.kitchenNote
        // With no stored customer, a name-only customer is rebuilt from the order's copied
        // details.
        customer = o.customerId?.let { db.getCustomer(it) }
            ?: if (o.customerName.isNotEmpty()) Customer(name = o.customerName, phone = o.customerPhone, street = o.deliveryAddress) else null
        driver = o.driverId?.let { id -> db.getDrivers().firstOrNull { it.id == id } }
        items.clear(); items.addAll(o.items)
        // Record what's already at the kitchen so an add doesn't reprint it and
        // items added later show as the only new delta.
        sentToKitchen = o.items.map { key(it) to it.quantity }
    }

    /** Identity used to recognise an already-printed line (item + options + note). */
    private fun key(i: com.ralsavio.touchpos.data.OrderItem) =
        "${i.menuItemId}|${i.notes ?: ""}|${i.options.joinToString("|")}"

    /**
     * Snapshot of what's been sent to the kitchen this ticket: key → quantity
     * already printed. Seeded from the loaded order (so a recalled, still-open
     * ticket only prints what's NEW) and updated on each send. This is what
     * makes a re-send fire a small preparation ticket instead of reprinting the
     * whole order.
     */
    private var sentToKitchen: List<Pair<String, Int>> = emptyList()

    /** Order rebuilt for printing: line quantities are the NEW-since-last-send
     *  delta, so the kitchen/expo docket lists only what to make. Empty when
     *  nothing is new. */
    fun sendToKitchen(): Order {
        // Remaining new-since-last-send qty per key, honoring duplicate lines.
        val remaining = sentToKitchen.groupBy({ it.first }, { it.second })
            .mapValues { it.value.sum() }
        // Only the quantity above what was already sent is printed. For example, 2 sent and 5 now
        // gives a line of 3, and fully sent lines are dropped.
        val delta = items.mapNotNull { i ->
            val sent = remaining[key(i)] ?: 0
            val newQty = i.quantity - sent
            if (newQty > 0) i.copy(quantity = newQty) else null
        }
        val o = build(OrderStatus.OPEN, 0.0, PaymentMethod.NONE)
        db.saveOrder(o, true)
        // On the first send, keep the saved order's id, time and numbers, so later builds reuse
        // them.
        if (loadedId == null) {
            loadedId = o.id; loadedCreatedAt = o.createdAt
            loadedDaily = o.dailyNumber; loadedGlobal = o.globalNumber
        }
        // Record full quantities after saving, so the next send prints only what was added after
        // this point.
        sentToKitchen = items.map { key(it) to it.quantity }
        // The saved order keeps full quantities. Only the returned copy carries the delta for the
        // docket.
        return o.copy(items = delta)
    }

    fun place(tendered: Double, method: PaymentMethod): Order {
        // Only paid orders are pushed to SyncService. Kitchen sends are saved locally only.
        val o = build(OrderStatus.PAID, tendered, method)
        db.saveOrder(o, true)
        SyncService.pushOrder(o)
        return o
    }

    private fun build(status: OrderStatus, tendered: Double, method: PaymentMethod): Order {
        // Customer ids of 0 or below are stored as null. The tax rate is stored as 0 when VAT is
        // off.
        val o = Order(
            createdAt = loadedCreatedAt ?: Date(),
            completedAt = if (status == OrderStatus.PAID) Date() else null,
            orderType = orderType,
            tableNumber = tableNumber,
            customerId = customer?.id?.takeIf { it > 0 },
            customerName = customer?.name ?: "",
            customerPhone = customer?.phone ?: "",
            deliveryAddress = customer?.fullAddress ?: "",
            deliveryCharge = deliveryCharge,
            clerkName = App.currentStaff.value?.name ?: "Admin",
            items = items.toList(),
            taxRate = if (s.vatEnabled) s.taxRate else 0.0,
            vatEnabled = s.vatEnabled,
            vatInclusive = s.vatInclusive,
            discountAmount = discount,
            amountPaid = tendered,
            paymentMethod = method,
            status = status,
            driverId = driver?.id,
            driverName = driver?.name ?: "",
            kitchenNote = kitchenNote
        )
        // Reuse the loaded or first-sent id and numbers, so repeated sends and the final payment
        // keep one identity.
        loadedId?.let { o.id = it; o.dailyNumber = loadedDaily; o.globalNumber = loadedGlobal }
        return o
    }
}
