package com.ralsavio.touchpos.net

import android.media.AudioManager
import android.media.ToneGenerator
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.AppSettings
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.Order
import com.ralsavio.touchpos.data.OrderItem
import com.ralsavio.touchpos.data.OrderStatus
import com.ralsavio.touchpos.data.OrderType
import com.ralsavio.touchpos.data.PaymentMethod
import com.ralsavio.touchpos.print.PrintService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Polls the restaurant's website for online orders. New pending orders raise an alert; accepting
 * one (from the incoming strip or automatically) saves it into this device's takings and, when
 * enabled, sends it to the printers.
 *
 * Auth is the store's **dedicated orders token** against `api/merchant/orders.php`. Status updates
 * go to the same token-guarded endpoint.
 */
object OnlineOrdersService {
    val orders = MutableStateFlow<List<OnlineOrder>>(emptyList())

    /** Bumps when a genuinely new order arrives — the incoming strip's cue to appear and alert. */
    val newOrderTick = MutableStateFlow(0)

    /**
     * Counts from the last published list, so it can trail the website by up to one poll.
     */
    val pendingCount: Int get() = orders.value.count { it.isPending }

    private val lock = Mutex()
    /** Pending ids the operator has been shown (the alert fired). */
    private val seen = HashSet<Int>()
    /**
     * Ids that have been printed, or recorded as not to be printed. Seeded on the first poll with
     * the already-present orders, so a backlog never dumps to paper.
     */
    private val printed = HashSet<Int>()
    private var firstPoll = true
    private var poll: Job? = null
    private var tone: ToneGenerator? = null

    /** Start polling every five seconds. Re-calling restarts it. */
    fun start() {
        // A restart counts as a first poll again, so orders already accepted on the website are
        // recorded, not printed.
        seen.clear(); printed.clear(); firstPoll = true
        poll?.cancel()
        poll = App.scope.launch {
            while (isActive) {
                fetch()
                delay(5_000)
            }
        }
    }

    /**
     * Only the list is cleared. seen and printed are reset by the next start.
     */
    fun stop() { poll?.cancel(); poll = null; orders.value = emptyList() }

    private fun endpoint(): String? {
        val base = RestaurantLink.url("api/merchant/orders.php") ?: return null
        // Without an orders token there is no endpoint, so polling and status updates do nothing.
        return if (RestaurantLink.ordersToken.isNotEmpty()) base else null
    }

    /**
     * Mutex is not reentrant, so everything already holding the lock calls fetchLocked directly;
     * calling fetch from inside would deadlock. The lock also keeps polling and operator actions
     * from touching seen and printed at the same time.
     */
    suspend fun fetch() = lock.withLock { fetchLocked() }

    private suspend fun fetchLocked() {
        val url = endpoint() ?: return
        // A failed or non-ok response returns early and leaves the published list and the seen and
        // printed sets unchanged.
        val resp = Http.get("$url?limit=100", RestaurantLink.ordersToken)?.takeIf { it.ok } ?: return
        val fresh = (resp.json() ?: return).optJSONArray("orders").objects().mapNotNull { parse(it) }

        val s = App.settings.value
        // Computed against seen before this poll adds anything. Only pending ids not yet alerted
        // count as new.
        val arrivals = fresh.filter { it.isPending && it.id !in seen }

        // Auto-accept: confirm each new order with the website and record it here, then poll again.
        if (s.autoAcceptOnlineOrders && arrivals.isNotEmpty()) {
            var refused = false
            for (order in arrivals) {
                seen += order.id                            // claim it so the alert below doesn't fire
                if (sendStatus(order.id, "accepted")) acceptedHere(order, s)
                else refused = true
            }
            // Re-polls so the list shows the website's new statuses. The arrivals are already in
            // seen, so this nested call finds none, skips this branch and publishes the list.
            // acceptedHere put their ids in printed, so the auto-print pass won't print them
            // again.
            fetchLocked()
            // An order the website didn't take the accept for stays pending: it alerts as a new one.
            if (refused) { beep(); newOrderTick.value = newOrderTick.value + 1 }
            return
        }

        // Published only on this path; the auto-accept path publishes through its nested call.
        orders.value = fresh

        // New arrivals — record and alert only. Printing waits for the operator to accept.
        if (arrivals.isNotEmpty()) {
            seen += arrivals.map { it.id }
            beep()
            newOrderTick.value = newOrderTick.value + 1
        }

        // Auto-print orders already accepted on the website. The very first poll only records
        // them — picking up already-accepted orders at launch must not dump several stale slips.
        val toPrint = fresh.filter { it.status != "pending" && it.status != "rejected" && it.id !in printed }
        // Ids are recorded even while printing is off, so switching it on later never prints the
        // backlog.
        if (firstPoll || !s.printOnlineOrders) {
            printed += toPrint.map { it.id }
        } else {
            // Each id is recorded before printing, so it prints at most once even if a print call
            // throws.
            for (order in toPrint) { printed += order.id; print(order, s) }
        }
        firstPoll = false
    }

    /** The operator's accept (or reject / status) action, from the incoming strip or a row. */
    suspend fun updateStatus(order: OnlineOrder, status: String): String? = lock.withLock {
        // Returns null on success and a message for the operator on failure. On failure nothing is
        // saved locally.
        if (!sendStatus(order.id, status)) return "Couldn't update the order — check the internet and try again."
        if (status == "accepted") acceptedHere(order, App.settings.value)
        fetchLocked()
        null
    }

    /** Print an order's kitchen + customer slips. */
    suspend fun print(order: OnlineOrder, settings: AppSettings = App.settings.value) {
        val o = buildOrder(order, settings)
        PrintService.printKitchen(o, settings)
        PrintService.printReceipt(o, settings)
    }

    /**
     * What happens the moment an order is accepted: record it into this device's takings and, when
     * enabled, send it to the printers.
     */
    private suspend fun acceptedHere(onlineOrder: OnlineOrder, settings: AppSettings) {
        // Marked before saving and printing so later polls skip the auto-print for this order.
        printed += onlineOrder.id
        val order = buildOrder(onlineOrder, settings)
        Db.shared.saveOrder(order)
        if (settings.printOnlineOrders) {
            PrintService.printKitchen(order, settings)
            PrintService.printReceipt(order, settings)
        }
    }

    // ---------------- internals ----------------

    /** Map a web order onto the POS [Order] so it can be saved and printed like a till order. */
    private fun buildOrder(order: OnlineOrder, settings: AppSettings): Order = Order(
        dailyNumber = order.orderNumber.toIntOrNull() ?: order.id,
        createdAt = try {
            // A fixed locale keeps parsing independent of the device language. The device's
            // default time zone still applies, and an unparseable or empty date falls back to now.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).parse(order.createdAt) ?: Date()
        } catch (_: Exception) { Date() },
        completedAt = Date(),
        orderType = when (order.service) {
            "collection" -> OrderType.COLLECTION
            "dine_in" -> OrderType.EAT_IN
            else -> OrderType.DELIVERY
        },
        customerName = order.customerName,
        customerPhone = order.customerPhone,
        deliveryAddress = order.deliveryAddress,
        deliveryCharge = order.deliveryCharge,
        clerkName = "Online",
        items = order.items.map { item ->
            OrderItem(
                menuItemId = 0,
                name = item.name, unitPrice = item.unitPrice, quantity = item.quantity,
                notes = item.notes.ifEmpty { null }, options = item.options,
                optionsCharge = if (item.lineTotal > 0)
                    max(0.0, Math.round((item.lineTotal / item.quantity - item.unitPrice) * 100) / 100.0) else 0.0,
            )
        },
        taxRate = if (settings.vatEnabled) settings.taxRate else 0.0,
        vatEnabled = settings.vatEnabled,
        vatInclusive = settings.vatInclusive,
        discountAmount = order.discountAmount,
        amountPaid = order.total,
        paymentMethod = when (order.paymentMethod) {
            "cash" -> PaymentMethod.CASH
            "card" -> PaymentMethod.CARD
            else -> PaymentMethod.NONE
        },
        status = OrderStatus.PAID,
        kitchenNote = order.notes,
    )

    /** Maps local status names onto the ones the status endpoint uses. */
    private fun apiStatus(s: String) = when (s) {
        "accepted" -> "confirmed"
        "completed" -> "delivered"
        "rejected" -> "cancelled"
        else -> s
    }

    private suspend fun sendStatus(id: Int, status: String): Boolean {
        val url = endpoint() ?: return false
        // The payload carries the website's names, e.g. "accepted" is sent as "confirmed".
        val body = mapOf("order_id" to id, "status" to apiStatus(status))
        return Http.post(url, body, RestaurantLink.ordersToken)?.ok == true
    }

    /** The new-order cue — a short system "two beeps". Best-effort: never blocks polling. */
    private fun beep(): Boolean = try {
        // MAX_VOLUME is the top of ToneGenerator's volume range. Any failure yields false and polling
        // continues.
        // One generator is kept and reused, so repeated alerts don't use up audio resources.
        (tone ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).also { tone = it })
            .startTone(ToneGenerator.TONE_PROP_BEEP2, 600)
    } catch (_: Exception) { false }

    private fun parse(d: JSONObject): OnlineOrder? {
        val id = d.int("id")
        // Entries with a missing or non-positive id are dropped.
        if (id <= 0) return null
        val items = d.optJSONArray("items")?.objects()?.map { it.toOnlineItem() }.orEmpty()
        return OnlineOrder(
            id = id,
            orderNumber = d.str("order_number").ifEmpty { d.int("daily_number", 0).let { n -> if (n > 0) n.toString() else "" } },
            status = d.str("status", "pending").let {
                // Website aliases collapse to four local names. An empty status becomes "pending",
                // and any other value passes through unchanged, so the auto-print filter treats it
                // as printable.
                when (it) {
                    "completed", "delivered", "done" -> "completed"
                    "rejected", "cancelled" -> "rejected"
                    "accepted", "confirmed" -> "accepted"
                    "" -> "pending"
                    else -> it
                }
            },
            service = d.str("service_type").ifEmpty { d.str("service").ifEmpty { "delivery" } },
            customerName = d.str("customer_name"),
            customerPhone = d.str("customer_phone").ifEmpty { d.str("phone") },
            deliveryAddress = d.str("delivery_address").ifEmpty { d.str("address") },
            items = items,
            subtotal = d.dbl("subtotal"),
            deliveryCharge = d.dbl("delivery_fee").takeIf { it > 0 } ?: d.dbl("delivery_charge"),
            discountAmount = d.dbl("discount_amount"),
            total = d.dbl("total"),
            notes = d.str("notes").ifEmpty { d.str("order_notes") },
            createdAt = d.str("created_at"),
            paymentMethod = d.str("payment_method").let {
                when (it) {   // card_machine / card / sumup / trustpay → card; "cash" → cash
                    "cash" -> "cash"
                    "card_machine", "card", "sumup", "trustpay" -> "card"
                    else -> "online"
                }
            },
            acceptSecondsLeft = if (d.has("accept_seconds_left") && !d.isNull("accept_seconds_left"))
                d.int("accept_seconds_left") else null,
        )
    }

    /**
     * quantity is at least 1, so dividing lineTotal by quantity in buildOrder never divides by
     * zero.
     */
    private fun JSONObject.toOnlineItem() = OnlineOrderItem(
        name = str("item_name").ifEmpty { str("name") },
        quantity = int("quantity", 1).coerceAtLeast(1),
        unitPrice = dbl("unit_price").takeIf { it > 0 } ?: dbl("price"),
        options = optJSONArray("options")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                when (val o = arr.opt(i)) {
                    is JSONObject -> {
                        // A grouped option becomes "group::name", e.g. "Size::Large"; ungrouped
                        // ones are just the name.
                        val name = o.str("option_name").ifEmpty { o.str("name") }
                        val group = o.str("option_set_name")
                        if (group.isNotEmpty()) "$group::$name" else name
                    }
                    null -> null
                    else -> o.toString()
                }
            }
        }.orEmpty(),
        lineTotal = dbl("total_price").takeIf { it > 0 } ?: dbl("line_total"),
        notes = str("notes"),
    )
}
