/*
 * Drives DispatchScreen, DriverManagePage and DriverMapScreen on a wide Robolectric screen against
 * one ServerStandIn, which the touchpos.server system property points the app at. Each test first
 * seeds the site with feed and dispatch calls, and some also add till delivery orders that
 * SyncService posts. It then renders a screen and waits for nodes whose text holds several
 * substrings at once. link runs before each test to clear the site's web orders, deliveries and
 * positions, feed two drivers and store link settings, and unlink blanks those settings again.
 * Names carry a per-test tag, because the Db and the site's posted till orders are not cleared
 * between tests.
 */
package com.ralsavio.touchpos.ui

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.Driver
import com.ralsavio.touchpos.data.Order
import com.ralsavio.touchpos.data.OrderItem
import com.ralsavio.touchpos.data.OrderStatus
import com.ralsavio.touchpos.data.OrderType
import com.ralsavio.touchpos.data.PaymentMethod
import com.ralsavio.touchpos.net.OnlineOrdersService
import com.ralsavio.touchpos.net.SyncService
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.ServerStandIn
import standin.dispatch
import standin.obj

/** The dispatch board and the driver map against the server stand-in's restaurant site. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1600dp-h2400dp")
class DispatchScreenTest {
    /**
     * An Android compose rule rather than a plain one, so the map test can reach rule.activity's
     * window and search its views for the MapView.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    companion object {
        // Started lazily on first use and kept in the companion, so every test in the class talks
        // to the same running site and its state carries over from test to test.
        val site: ServerStandIn by lazy { ServerStandIn.start() }
    }

    /**
     * Last five digits of nanoTime, so 0 to 99999. JUnit builds a new instance for each test, so
     * each test gets its own suffix on customer and driver names.
     */
    private val tag = "${System.nanoTime() % 100000}"

    /**
     * The property is set before anything reads the server address. The two drivers, 901 and 902,
     * are the ids the other helpers and asserts use. The subdomain and both tokens make the board
     * treat the restaurant as linked.
     */
    @Before fun link() {
        System.setProperty("touchpos.server", site.url)
        site.webOrders.clear(); site.deliveries.clear(); site.positions.clear()
        site.feed("drivers", JSONArray(listOf(obj("id" to 901, "name" to "Dave$tag"), obj("id" to 902, "name" to "Eve$tag"))))
        App.saveSettings(App.settings.value.copy(onlineOrdersSubdomain = "shop", onlineOrdersToken = "orders-tok", restaurantPosToken = "pos-tok"))
    }

    /**
     * Blanks the same three settings that link filled, so a later class does not start out linked
     * to this site.
     */
    @After fun unlink() {
        App.saveSettings(App.settings.value.copy(onlineOrdersSubdomain = "", onlineOrdersToken = "", restaurantPosToken = ""))
        System.clearProperty("touchpos.server")
    }

    /**
     * Feeds one accepted delivery web order with a total of 20.0 and returns the first id in the
     * response's "ids" array.
     */
    private fun webOrder(customer: String, address: String = "1 High St"): Int =
        site.feed("web_orders", obj("customer_name" to customer, "status" to "accepted", "service_type" to "delivery",
            "delivery_address" to address, "total" to 20.0)).getJSONArray("ids").getInt(0)

    /**
     * Assigns through the site's dispatch action directly, so the board opens with the order
     * already out with that driver.
     */
    private fun assign(orderId: Int, driverId: Int) = site.dispatch(obj("action" to "assign", "order_id" to orderId, "driver_id" to driverId))
    /**
     * Finds the site's delivery record for the order. first throws if the order was never
     * assigned, so only call this after assign.
     */
    private fun doId(orderId: Int) = site.deliveries.first { it.getInt("order_id") == orderId }.getInt("do_id")

    /** A paid till delivery order, posted to the restaurant site by SyncService. */
    private fun tillOrder(customer: String, driver: String = ""): Order {
        val o = Order(orderType = OrderType.DELIVERY, customerName = customer, deliveryAddress = "2 Low Rd", driverName = driver,
            items = listOf(OrderItem(menuItemId = 0, name = "Curry", unitPrice = 9.0, quantity = 1)),
            paymentMethod = PaymentMethod.CASH, status = OrderStatus.PAID, amountPaid = 9.0, clerkName = "Ann")
        Db.shared.saveOrder(o)
        // runBlocking waits for the sync to finish, so the post is on the site before the next
        // assert looks for it.
        runBlocking { SyncService.syncNow() }
        // The site keys posted till orders as "<till id>|<posTime of createdAt>", the same pair
        // that pos_delivery uses in the board test.
        assertTrue(site.orders.containsKey("${o.id}|${SyncService.posTime(o.createdAt)}"))
        return o
    }

    /**
     * ANDs one substring matcher per text, so only a node holding all of them matches. For
     * example, row("Pool1", "Ready") needs both texts on the same row. reduce throws if no texts
     * are given.
     */
    private fun row(vararg texts: String) = texts.map { hasText(it, substring = true) }.reduce(SemanticsMatcher::and)
    private fun waitFor(vararg texts: String) = rule.waitUntil(10_000) { rule.onAllNodes(row(*texts)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Limits the match to nodes inside the "Assign driver" modal, because the same driver name can
     * also appear on a board row.
     */
    private fun pick(name: String) = rule.onNode(hasText(name) and hasAnyAncestor(hasText("Assign driver"))).performClick()
    /**
     * Renders the board with an empty close callback and waits for the REFRESH button, which marks
     * the first layout as done.
     */
    private fun board() { rule.setContent { DispatchScreen {} }; rule.waitUntil(10_000) { rule.onAllNodes(hasText("REFRESH")).fetchSemanticsNodes().isNotEmpty() } }

    /**
     * Seeds one order for each place on the board: a pool web order, one out with Eve, one
     * delivered by Dave, a till order given to Dave by name, and a till order marked delivered on
     * the site.
     */
    @Test fun boardListsPoolActiveDeliveredAndTodaysTillOrders() {
        webOrder("Pool$tag")
        assign(webOrder("Out$tag"), 902)
        val handed = webOrder("Handed$tag")
        assign(handed, 901); site.dispatch(obj("action" to "delivered", "do_id" to doId(handed)))
        val till = tillOrder("Till$tag", driver = "Dave$tag")
        val tillDone = tillOrder("TillDone$tag")
        // Marks the till order delivered by the same id and posTime pair under which SyncService
        // posted it.
        site.feed("pos_delivery", obj("pos_order_id" to "${tillDone.id}", "created_at" to SyncService.posTime(tillDone.createdAt), "delivered" to true))
        board()
        waitFor("Pool$tag", "Ready")
        waitFor("Out$tag", "Eve$tag")
        // Till orders are labelled "#<daily number> · <customer>", while web orders show just the
        // customer name.
        waitFor("#${till.dailyNumber} · Till$tag", "Dave$tag")
        rule.onNode(row("Handed$tag", "Dave$tag")).assertExists()
        rule.onNode(row("TillDone$tag")).assertExists()
        // The Delivered section heading carries a count in brackets.
        rule.onNodeWithText("Delivered (", substring = true).assertExists()
    }

    @Test fun anAcceptedWebDeliveryIsListedOnceAndNotInStore() {
        val id = webOrder("Web$tag")
        // Fetches, then accepts through the service. A null result is what the test takes as
        // success, and that step also leaves a till order in Db, as the next line checks.
        runBlocking { OnlineOrdersService.fetch(); assertNull(OnlineOrdersService.updateStatus(OnlineOrdersService.orders.value.single { it.id == id }, "accepted")) }
        assertEquals("Online", Db.shared.getTodayDeliveryOrders().single { it.customerName == "Web$tag" }.clerkName)   // the till copy
        val till = tillOrder("Till$tag")
        board()
        waitFor("#${till.dailyNumber} · Till$tag", "Unassigned")
        waitFor("Web$tag", "Ready")
        // The accepted web order has a till copy in Db, yet the board must show a single row for
        // it: the web row, not also a till row.
        assertEquals(1, rule.onAllNodes(row("Web$tag")).fetchSemanticsNodes().size)
    }

    @Test fun assigningAPoolOrderMovesItToActive() {
        val id = webOrder("Assign$tag")
        board()
        waitFor("Assign$tag", "Ready")
        rule.onNode(row("Assign$tag", "Ready")).performClick()
        // Picking a driver in the modal both assigns the order and closes the modal, as the count
        // check below confirms.
        pick("Dave$tag")
        waitFor("Assign$tag", "Dave$tag")
        rule.onAllNodes(hasText("Assign driver")).assertCountEquals(0)   // the pick closed the modal
        // The site's delivery record holds Dave's id, 901, so the pick reached the server and did
        // not only change local state.
        assertEquals(901, site.deliveries.single { it.getInt("order_id") == id }.getInt("driver_id"))
    }

    @Test fun unassigningAnActiveOrderReturnsItToThePool() {
        val id = webOrder("Back$tag")
        assign(id, 902)
        board()
        waitFor("Back$tag", "Eve$tag")
        rule.onNode(row("Back$tag", "Eve$tag")).performClick()
        rule.onNodeWithText("CHANGE DRIVER").performClick()
        // Picking "Unassigned" returns the order to the pool, and the site then holds no delivery
        // record for it.
        pick("Unassigned")
        waitFor("Back$tag", "Ready")
        assertTrue(site.deliveries.none { it.getInt("order_id") == id })
    }

    @Test fun markingAnActiveOrderDeliveredMovesItToDelivered() {
        val id = webOrder("Drop$tag")
        assign(id, 901)
        board()
        waitFor("Drop$tag", "Dave$tag")
        rule.onNode(row("Drop$tag", "Dave$tag")).performClick()
        rule.onNodeWithText("MARK DELIVERED").performClick()
        // "Delivered (n)" is always on the board: wait for the site to hold the delivery as done.
        rule.waitUntil(10_000) {
            // Reads the site's full state as JSON and polls until this order's delivery record has
            // a completed_at key.
            site.state().getJSONArray("deliveries").let { d -> (0 until d.length()).map { d.getJSONObject(it) } }
                .single { it.getInt("order_id") == id }.has("completed_at")
        }
        // The row keeps its driver name after it moves into the delivered section.
        rule.waitUntil(10_000) { rule.onAllNodes(row("Drop$tag", "Dave$tag")).fetchSemanticsNodes().isNotEmpty() }
        // Marking the delivery done also sets the web order's status on the site to "delivered".
        assertEquals("delivered", site.webOrders.getValue(id).getString("status"))
    }

    @Test fun assigningATillOrderSavesItAndTellsTheSite() {
        val o = tillOrder("TillPick$tag")
        board()
        waitFor("#${o.dailyNumber} · TillPick$tag", "Unassigned")
        rule.onNode(row("#${o.dailyNumber} · TillPick$tag", "Unassigned")).performClick()
        pick("Eve$tag")
        waitFor("#${o.dailyNumber} · TillPick$tag", "Eve$tag")
        // Assigning a till order writes both the driver's name and the site's driver id into the
        // local order.
        assertEquals("Eve$tag", Db.shared.getFullOrder(o.id)!!.driverName)
        assertEquals(902, Db.shared.getFullOrder(o.id)!!.driverId)
        val posted = site.orders.getValue("${o.id}|${SyncService.posTime(o.createdAt)}")
        // optString returns an empty string while driver_name is absent, so the wait polls without
        // throwing until the re-posted order shows Eve.
        rule.waitUntil(10_000) { posted.optString("driver_name") == "Eve$tag" }
        assertEquals(902, posted.getInt("driver_id"))
    }

    @Test fun updatingADriverOpensItsFormAndSavesIt() {
        // Runs unlinked, so the page works only from drivers saved in Db.
        App.saveSettings(App.settings.value.copy(onlineOrdersSubdomain = "", onlineOrdersToken = "", restaurantPosToken = ""))
        Db.shared.saveDriver(Driver(0, "Upd$tag", "0161"))
        // The view model is built inside remember with the composition's scope and loaded once, so
        // it survives recomposition. The page opens in its "update" mode.
        rule.setContent { val scope = rememberCoroutineScope(); DriverManagePage("update", remember { PosViewModel(scope).also { it.load() } }) }
        waitFor("Upd$tag")
        rule.onNode(row("Upd$tag")).performClick()
        rule.onNodeWithText("UPDATE DRIVER").assertExists()
        // Finds the editable field by its current text, the old name, and replaces that text.
        rule.onNode(hasSetTextAction() and hasText("Upd$tag")).performTextReplacement("Renamed$tag")
        rule.onNodeWithText("Save").performClick()
        waitFor("Renamed$tag", "0161")
        // The phone number survives the rename, so Save keeps the fields that were not edited.
        assertEquals("0161", Db.shared.getDrivers().single { it.name == "Renamed$tag" }.phone)
    }

    @Test fun withoutALinkTheBoardSaysSo() {
        // Overrides link's settings, so the board opens with no restaurant link.
        App.saveSettings(App.settings.value.copy(onlineOrdersSubdomain = "", onlineOrdersToken = "", restaurantPosToken = ""))
        board()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Link your restaurant", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun mapShowsEachDriverWithStopsReloadsAndCloses() {
        // No network on the device: osmdroid must not try to fetch tiles.
        shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Dave gets one stop at this address. Eve has none, which is why her card below reads
        // Available.
        assign(webOrder("Stop$tag", address = "9 Mill Lane"), 901)
        // Eve's position is 400 seconds old and shows as "6 min ago", so 400 / 60 ≈ 6.7 is cut
        // down to whole minutes.
        site.feed("driver_positions", JSONArray(listOf(obj("driver_id" to 901, "lat" to 51.5, "lng" to -0.12, "age_sec" to 30),
            obj("driver_id" to 902, "lat" to 51.52, "lng" to -0.1, "age_sec" to 400))))
        var closed = false
        rule.setContent { DriverMapScreen { closed = true } }
        waitFor("Dave$tag")
        rule.onNodeWithText("1. #W", substring = true).assertExists()
        rule.onNodeWithText("9 Mill Lane", substring = true).assertExists()
        rule.onNodeWithText("Available · 6 min ago").assertExists()
        rule.waitForIdle()
        // After idle, the MapView in the activity's window holds one marker per driver, titled
        // with the driver's name, in the order Dave then Eve.
        assertEquals(listOf("Dave$tag", "Eve$tag"), mapView(rule.activity.window.decorView)!!.overlays.filterIsInstance<Marker>().map { it.title })

        site.feed("drivers", JSONArray(listOf(obj("id" to 901, "name" to "Dave$tag"), obj("id" to 902, "name" to "Eve$tag"), obj("id" to 903, "name" to "Finn$tag"))))
        site.feed("driver_positions", obj("driver_id" to 903, "lat" to 51.51, "lng" to -0.11))
        // Advances the compose clock by 16 seconds so the screen's periodic reload runs and picks
        // up Finn and his position.
        rule.mainClock.advanceTimeBy(16_000)
        waitFor("Finn$tag")
        // The close control is found by its content description "X", and tapping it calls the
        // lambda passed to DriverMapScreen.
        rule.onNodeWithContentDescription("X").performClick()
        assertTrue(closed)
    }

    /**
     * A depth-first search of the view tree that returns the first MapView found, or null if there
     * is none.
     */
    private fun mapView(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapView(g.getChildAt(it)) } }
}
