/*
 * Reads and updates the website's delivery dispatch board. fetchOverview pulls the drivers, the
 * active, pooled and delivered deliveries, and a status for each POS order into one
 * DispatchOverview. assign, unassign and markDelivered each post a single action through send.
 * syncDeliveryStatus uses fetchOverview to copy the driver, payment method and paid amount back
 * into local orders, and startAutoSync repeats that on App.scope. No request is sent without a
 * base URL and a non-empty POS token.
 */
package com.ralsavio.touchpos.net

import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.Driver
import com.ralsavio.touchpos.data.PaymentMethod
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Dispatch board and driver-assignment calls against the restaurant's website. */
object DispatchService {
    /**
     * This is a getter, so the URL is looked up again on every access and a change to the link
     * applies to the next call.
     */
    private val base get() = RestaurantLink.url("api/merchant/dispatch.php")

    /** Fetches the whole dispatch board in one call. date: `yyyy-MM-dd`, or null to send none. */
    suspend fun fetchOverview(date: String? = null): DispatchOverview? {
        val base = base ?: return null
        val token = RestaurantLink.posToken
        if (token.isEmpty()) return null
        // With a null date the query is just action=overview.
        val day = if (date != null) "&date=$date" else ""
        val r = Http.get("$base?action=overview$day", token, timeoutMs = 10000) ?: return null
        val j = r.json() ?: return null
        // A failed request, an unparsable body, a non-ok status and success=false all give the
        // same null, so callers can't tell them apart.
        if (!r.ok || !j.bool("success", false)) return null

        // Drivers with a missing id (read as -1) or an empty name are dropped; the phone may be
        // empty.
        val drivers = j.optJSONArray("drivers").objects().mapNotNull { o ->
            val id = o.int("id", -1); val name = o.str("name")
            if (id >= 0 && name.isNotEmpty()) Driver(id, name, o.str("phone")) else null
        }
        val active = j.optJSONArray("active").objects().mapNotNull { o -> activeDelivery(o) }
        val pool = j.optJSONArray("pool").objects().mapNotNull { o ->
            val id = o.int("id", -1)
            if (id < 0) null else PoolDelivery(
                id, o.str("order_number"), o.str("customer_name"),
                o.str("delivery_address"), o.dbl("total"), o.str("payment_method"))
        }
        // A completed_at of "yyyy-MM-dd 18:42:07" becomes "18:42". Strings shorter than 16
        // characters are kept whole.
        val delivered = j.optJSONArray("delivered").objects().mapNotNull { o ->
            val t = o.str("completed_at")
            // keep only HH:mm from a "yyyy-MM-dd HH:mm:ss" timestamp
            activeDelivery(o, deliveredAt = if (t.length >= 16) t.substring(11, 16) else t)
        }
        val pos = PosStatusMap()
        for (o in j.optJSONArray("pos").objects()) {
            // Rows whose pos_order_id isn't an integer string are skipped. created_at is stored
            // with each row, and status() later receives it together with the local order's
            // createdAt.
            val posId = o.str("pos_order_id").toIntOrNull() ?: continue
            pos.add(
                posId,
                o.str("created_at"),
                PosOrderStatus(
                    driverId = o.int("driver_id", -1).takeIf { it >= 0 },
                    driverName = o.str("driver_name"),
                    paymentMethod = o.str("payment_method"),
                    amountPaid = o.dbl("amount_paid"),
                    isDelivered = o.str("delivered_at").isNotEmpty(),
                )
            )
        }
        return DispatchOverview(drivers, active, pool, delivered, pos)
    }

    private fun activeDelivery(o: JSONObject, deliveredAt: String = ""): ActiveDelivery? {
        val doId = o.int("do_id", -1); val driverId = o.int("driver_id", -1); val orderId = o.int("order_id", -1)
        // If any of the three ids is missing, read as -1, the row is discarded.
        if (doId < 0 || driverId < 0 || orderId < 0) return null
        return ActiveDelivery(doId, driverId, orderId,
            o.str("driver_name"), o.str("order_number"), o.str("customer_name"),
            o.str("delivery_address"), o.dbl("total"), o.str("payment_method"), deliveredAt)
    }

    suspend fun assign(orderId: Int, driverId: Int) = send(mapOf("action" to "assign", "order_id" to orderId, "driver_id" to driverId))
    suspend fun unassign(orderId: Int) = send(mapOf("action" to "unassign", "order_id" to orderId))
    suspend fun markDelivered(doId: Int) = send(mapOf("action" to "delivered", "do_id" to doId))

    /**
     * Returns true only when the reply's JSON has success=true. A missing URL, an empty token, a
     * failed request or an unparsable body all give false.
     */
    private suspend fun send(body: Map<String, Any>): Boolean {
        val base = base ?: return false
        val token = RestaurantLink.posToken
        if (token.isEmpty()) return false
        return Http.post(base, body, token, timeoutMs = 10000)?.json()?.bool("success", false) ?: false
    }

    // ---- Sync back ----

    /** Bumped once per sync that changed a local order's driver or payment method. */
    val synced = MutableStateFlow(0)

    /**
     * Pulls the dispatch board for [date] and writes each local order's
     * driver assignment, payment method and delivered amount back to the
     * database. Returns the fetched overview even when nothing changed, or
     * null when nothing was fetched.
     */
    suspend fun syncDeliveryStatus(date: Date): DispatchOverview? {
        // Locale.UK keeps the digits ASCII. The date is formatted in the default time zone.
        val dateStr = SimpleDateFormat("yyyy-MM-dd",
            Locale.UK).format(date)
        val overview = fetchOverview(dateStr) ?: return null

        var changed = false
        for (order in Db.shared.getOrdersByDate(date)) {
            // Local orders with no matching website status are skipped.
            val s = overview.posStatus.status(order.id, order.createdAt) ?: continue

            // This only fills in a missing driver and never overwrites one set locally. The phone
            // is stored empty.
            if (order.driverName.isEmpty() && s.driverName.isNotEmpty() && s.driverId != null) {
                Db.shared.updateOrderDriver(order.id, Driver(s.driverId, s.driverName, ""))
                changed = true
            }
            // Any value other than "cash" or "card" leaves the local payment method as it is.
            val paymentFromSite = when (s.paymentMethod) {
                "cash" -> PaymentMethod.CASH
                "card" -> PaymentMethod.CARD
                else -> null
            }
            if (paymentFromSite != null && order.paymentMethod != paymentFromSite) {
                Db.shared.updateOrderPaymentMethod(order.id, paymentFromSite)
                changed = true
            }
            // Writing the paid amount does not set changed, so it alone never bumps synced.
            if (s.isDelivered && s.amountPaid > 0) {
                Db.shared.updateOrderAmountPaid(order.id, s.amountPaid)
            }
        }
        // synced is bumped once per sync, however many orders changed.
        if (changed) synced.value++
        return overview
    }

    private var autoSync: Job? = null

    /** Refreshes today and yesterday every 180 s while the app scope runs,
     *  restarting any previous loop. */
    fun startAutoSync() {
        // Cancelling the earlier job keeps only one loop running.
        autoSync?.cancel()
        autoSync = App.scope.launch {
            while (isActive) {
                // While not linked, the loop still waits and checks again on the next pass.
                if (RestaurantLink.isLinked) {
                    val today = Date()
                    syncDeliveryStatus(today)
                    // Yesterday is taken from the same instant as today, so both syncs cover
                    // consecutive days.
                    val cal = Calendar.getInstance().apply {
                        time = today
                        add(Calendar.DAY_OF_YEAR, -1)
                    }
                    syncDeliveryStatus(cal.time)
                }
                // The wait starts after both syncs, so each pass takes 180 s plus the sync time.
                // Cancelling the job during the wait ends the loop.
                delay(180_000)
            }
        }
    }
}
