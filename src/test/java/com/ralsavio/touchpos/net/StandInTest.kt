package com.ralsavio.touchpos.net

import android.content.Context
import android.os.Looper
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.AppSettings
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.Order
import com.ralsavio.touchpos.data.OrderItem
import com.ralsavio.touchpos.data.OrderStatus
import com.ralsavio.touchpos.data.OrderType
import com.ralsavio.touchpos.data.PaymentMethod
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import standin.ServerStandIn
import standin.list

/** Base for the background-job tests: a fresh server stand-in per test, the app pointed at it. */
abstract class StandInTest {
    lateinit var server: ServerStandIn
    private lateinit var settingsBefore: AppSettings
    private lateinit var licenceBefore: LicenseStatus
    val db: Db get() = Db.shared

    @Before fun up() {
        settingsBefore = App.settings.value.copy()
        licenceBefore = licence.value
        server = ServerStandIn.start()
        System.setProperty("touchpos.server", server.url)
        // The database outlives each test: leave earlier tests' orders out of this server's store.
        db.getPendingSyncOrders().forEach { db.markOrderSynced(it.id) }
        db.getPendingRestaurantSyncOrders().forEach { db.markOrderRestaurantSynced(it.id) }
        db.saveSetting("SyncService.PendingDeletes", "[]")
    }

    @After fun down() {
        server.stop()
        System.clearProperty("touchpos.server")
        App.saveSettings(settingsBefore)  // the settings live in the database, which outlives each test
        licence.value = licenceBefore
    }

    @Suppress("UNCHECKED_CAST")
    private val licence get() = LicenseService::class.java.getDeclaredField("state").apply { isAccessible = true }.get(null) as MutableStateFlow<LicenseStatus>

    /** A valid licence, set from test code: the key in the "licence" prefs and a Valid status. */
    fun licensed(key: String = "TEST-KEY") {
        App.instance.getSharedPreferences("licence", Context.MODE_PRIVATE).edit().putString("key", key).commit()
        licence.value = LicenseStatus.Valid("active", 365, null)
    }

    /** The restaurant site link (subdomain and tokens) as the settings hold it. */
    fun linked(autoAccept: Boolean = false) = App.saveSettings(App.settings.value.copy(
        onlineOrdersSubdomain = "demo", onlineOrdersToken = "orders-token", restaurantPosToken = "pos-token",
        autoAcceptOnlineOrders = autoAccept))

    fun paidOrder(name: String, price: Double, qty: Int = 1, pay: PaymentMethod = PaymentMethod.CASH,
                  type: OrderType = OrderType.COLLECTION, menuItemId: Int = 0, stock: Boolean = false): Order {
        val o = Order(orderType = type, clerkName = "Ann", customerName = "Cust $name", deliveryAddress = "5 Mill Rd",
            items = listOf(OrderItem(menuItemId = menuItemId, name = name, unitPrice = price, quantity = qty)),
            paymentMethod = pay, amountPaid = if (pay == PaymentMethod.NONE) 0.0 else price * qty, status = OrderStatus.PAID)
        db.saveOrder(o, stock)
        return db.getFullOrder(o.id)!!
    }

    fun serverOrder(o: Order): JSONObject? = server.state().getJSONArray("orders").list()
        .firstOrNull { it.optString("pos_order_id") == "${o.id}" && it.optString("created_at") == SyncService.posTime(o.createdAt) }

    fun webOrder(id: Int): JSONObject = server.state().getJSONArray("web_orders").list().single { it.getInt("id") == id }

    /** Web order ids stay unique across tests, as on one real site (the poller remembers ids it has seen). */
    fun feedWebOrder(json: String): Int =
        server.feed("web_orders", JSONObject(json).put("id", ++lastWebId)).getJSONArray("ids").getInt(0)

    companion object { private var lastWebId = 1000 }

    fun <T> run(block: suspend () -> T): T = runBlocking { block() }

    /** Runs the main looper (App.scope) until [cond] holds. */
    fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
