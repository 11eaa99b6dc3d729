/*
 * Pushes locally saved orders to a back office and, when linked, to a restaurant server, and keeps
 * a persisted queue of back-office deletes. retryPending is the single drain point: the timer
 * loop, pushOrder, syncNow and deleteOrder all call it, and it runs under one Mutex so two drains
 * never overlap. Success on each channel is recorded through a separate Db flag, so an order can
 * be synced on one channel while still pending on the other. Delete and payment updates to the
 * restaurant are sent once and not queued.
 */
package com.ralsavio.touchpos.net

import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.Order
import com.ralsavio.touchpos.data.OrderType
import com.ralsavio.touchpos.data.PaymentMethod
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object SyncService {
    /**
     * Settings key holding the back-office delete queue as a JSON array of objects with
     * pos_order_id and created_at strings.
     */
    private const val PENDING_DELETES = "SyncService.PendingDeletes"

    /**
     * Only syncNow writes this, so background retries leave it unchanged.
     */
    val lastStatus = MutableStateFlow("")

    private var retry: Job? = null
    fun startRetryTimer() {
        // Cancelling the previous job keeps a single loop alive when this is called again.
        retry?.cancel()
        retry = App.scope.launch {
            while (isActive) {
                delay(5_000)
                retryPending()
            }
        }
    }

    /** Fire-and-forget: immediate retry of all pending syncs. */
    fun pushOrder(order: Order) { App.scope.launch { retryPending() } }

    private val lock = Mutex()

    /** Retries pending syncs and publishes the resulting status line. */
    suspend fun syncNow(): String {
        val (s, f) = retryPending()
        // For example s=1, f=0 gives "Synced 1 order" and s=3, f=0 gives "Synced 3 orders".
        val status = if (s == 0 && f == 0) "All orders synced"
        else if (f == 0) "Synced $s order${if (s == 1) "" else "s"}"
        else "Synced $s, failed $f"
        lastStatus.value = status
        return status
    }

    /** -> Pair(synced, failed) */
    private suspend fun retryPending(): Pair<Int, Int> = lock.withLock {
        var synced = 0; var failed = 0
        val db = Db.shared
        // Back office
        val key = LicenseService.validKey
        // Without a valid licence key, neither orders nor queued deletes are sent to the back
        // office.
        if (key.isNotEmpty()) {
            for (o in db.getPendingSyncOrders()) {
                val ok = send(o, BACKOFFICE, key, backOfficeOnly = true)
                if (ok) { db.markOrderSynced(o.id); synced++ } else failed++
            }
            // Drain pending back-office deletes
            val dels = pendingDeletes()
            if (dels.length() > 0) {
                val remaining = org.json.JSONArray()
                for (i in 0 until dels.length()) {
                    // Entries that are not objects are skipped and are not copied into remaining,
                    // so the save below drops them.
                    val d = dels.optJSONObject(i) ?: continue
                    val resp = Http.post(BACKOFFICE, mapOf(
                        "action" to "delete",
                        "pos_order_id" to d.optString("pos_order_id"),
                        "created_at" to d.optString("created_at")
                    ), key, 10_000)
                    // Successful deletes are left out of remaining, so the save below keeps only
                    // failed ones for the next pass.
                    if (resp?.ok == true) synced++ else { remaining.put(d); failed++ }
                }
                db.saveSetting(PENDING_DELETES, remaining.toString())
            }
        }
        // Restaurant (if linked)
        val rUrl = RestaurantLink.url("api/merchant/pos_sync.php")
        if (RestaurantLink.isLinked && rUrl != null) {
            for (o in db.getPendingRestaurantSyncOrders()) {
                val ok = send(o, rUrl, RestaurantLink.posToken, backOfficeOnly = false)
                if (ok) { db.markOrderRestaurantSynced(o.id); synced++ } else failed++
            }
        }
        synced to failed
    }

    fun deleteOrder(posOrderId: Int, createdAt: Date) {
        postToRestaurant(mapOf(
            "action" to "delete",
            "pos_order_id" to posOrderId.toString(),
            "created_at" to posTime(createdAt)
        ))
        App.scope.launch {
            // The queue is read, appended and saved under the same lock as the drain, so an entry
            // cannot be lost between a read and a save.
            lock.withLock {
                val dels = pendingDeletes()
                dels.put(JSONObject().put("pos_order_id", posOrderId.toString())
                    .put("created_at", posTime(createdAt)))
                Db.shared.saveSetting(PENDING_DELETES, dels.toString())
            }
            // This is called after the lock is released, since kotlinx Mutex is not reentrant and
            // retryPending takes the same lock.
            retryPending()
        }
    }

    /**
     * An unparsable stored value yields an empty queue, which the next save overwrites.
     */
    private fun pendingDeletes(): org.json.JSONArray = try {
        org.json.JSONArray(Db.shared.getSetting(PENDING_DELETES) ?: "[]")
    } catch (e: Exception) { org.json.JSONArray() }

    fun updatePayment(posOrderId: Int, createdAt: Date, method: PaymentMethod, amountPaid: Double) {
        postToRestaurant(mapOf(
            "action" to "update_payment",
            "pos_order_id" to posOrderId.toString(),
            "created_at" to posTime(createdAt),
            "payment_method" to pay(method),
            "amount_paid" to amountPaid
        ))
    }

    /**
     * Together with pos_order_id, this string identifies an order in delete and payment requests.
     * It uses the device's default time zone.
     */
    fun posTime(d: Date): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(d)

    private fun postToRestaurant(body: Map<String, Any?>) {
        // Requests are dropped silently when no restaurant is linked.
        val url = RestaurantLink.url("api/merchant/pos_sync.php") ?: return
        if (!RestaurantLink.isLinked) return
        App.scope.launch { Http.post(url, body, RestaurantLink.posToken, 10_000) }
    }

    private suspend fun send(o: Order, url: String, token: String, backOfficeOnly: Boolean): Boolean {
        val subTotal = o.items.sumOf { it.lineTotal }
        val tax = o.taxAmount
        // Tax is added only when VAT is on and exclusive. Subtotal 20, delivery 2.5, discount 1,
        // tax 3 gives 24.5, or 21.5 when inclusive.
        val total = subTotal + o.deliveryCharge - o.discountAmount +
                if (o.vatEnabled && !o.vatInclusive) tax else 0.0
        val orderType = when (o.orderType) {
            OrderType.EAT_IN -> "dine_in"
            OrderType.COLLECTION -> "collection"
            OrderType.DELIVERY -> "delivery"
        }
        val items = o.items.map {
            mapOf(
                "menu_item_id" to it.menuItemId,
                "name" to it.name,
                "quantity" to it.quantity,
                "unit_price" to it.unitPrice,
                "options" to it.options,
                "line_total" to it.lineTotal
            )
        }
        val map: MutableMap<String, Any?> = mutableMapOf(
            "source" to "pos",
            "pos_order_id" to o.id,
            "daily_number" to o.dailyNumber,
            "created_at" to posTime(o.createdAt),
            "order_type" to orderType,
            "table_number" to o.tableNumber,
            "clerk_name" to o.clerkName,
            "customer_name" to o.customerName,
            "customer_phone" to o.customerPhone,
            "delivery_address" to o.deliveryAddress,
            "items" to items,
            "subtotal" to r2(subTotal),
            "delivery_charge" to r2(o.deliveryCharge),
            "discount_amount" to r2(o.discountAmount),
            "tax_amount" to r2(tax),
            "total" to r2(total),
            "payment_method" to pay(o.paymentMethod),
            "amount_paid" to r2(o.amountPaid),
            "change" to r2(maxOf(0.0, o.amountPaid - total))
        )
        // Only the back-office channel gets this flag. The restaurant payload leaves it out.
        if (backOfficeOnly) map["backoffice_only"] = true
        return Http.post(url, map, token)?.ok == true
    }

    /** Best-effort Z report push to the back office. */
    fun pushZReport(payload: Map<String, Any?>): Job = App.scope.launch {
        val key = LicenseService.validKey.ifEmpty { null }
        if (key != null) Http.post(BACKOFFICE_Z, payload, key)
        // Also mirror to a linked restaurant back office.
        val rUrl = RestaurantLink.url("api/merchant/pos_z_report.php")
        if (RestaurantLink.isLinked && rUrl != null) {
            Http.post(rUrl, payload, RestaurantLink.posToken)
        }
    }

    private fun pay(m: PaymentMethod) = when (m) {
        PaymentMethod.CASH -> "cash"
        PaymentMethod.CARD -> "card"
        PaymentMethod.NONE -> "none"
    }

    /**
     * Rounds to pence, for example 12.3456 → 1234.56 → 1235 → 12.35.
     */
    private fun r2(v: Double) = (v * 100).roundToLong() / 100.0

    private const val BACKOFFICE = "https://backoffice.example/api/merchant/pos_sync.php"
    private const val BACKOFFICE_Z = "https://backoffice.example/api/merchant/pos_z_report.php"
}
