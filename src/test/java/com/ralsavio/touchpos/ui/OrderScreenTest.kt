/*
 * Drives OrderScreen against the shared Db and a StandInPrinter on localhost, and some tests add a
 * ServerStandIn or SumUp. It checks ticket text, saved orders, table and stock state, and printed
 * bytes. show sets the content once and from then on reopens the screen by bumping a counter used
 * as a compose key, which drops the old screen's state. Each test makes its own tagged category
 * and items, and afterwards finds its order by line name through orderWith. restore runs after
 * each test to put back the settings captured at construction, close any printer or server, and
 * reset web zones and the SumUp login flag.
 */
package com.ralsavio.touchpos.ui

import android.os.Looper
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Category
import com.ralsavio.touchpos.data.Customer
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.DeliveryArea
import com.ralsavio.touchpos.data.MenuItem
import com.ralsavio.touchpos.data.Order
import com.ralsavio.touchpos.data.OrderStatus
import com.ralsavio.touchpos.data.OrderType
import com.ralsavio.touchpos.data.PaymentMethod
import com.ralsavio.touchpos.data.PosTable
import com.ralsavio.touchpos.data.TableStatus
import com.ralsavio.touchpos.net.WebZoneService
import com.ralsavio.touchpos.pay.SumUpManager
import com.sumup.merchant.reader.api.SumUpAPI
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.ServerStandIn
import standin.printer.StandInPrinter

/** The order screen's jobs, each through the real OrderScreen, Db, PrintService and stand-ins. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp")
class OrderScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * A getter, so each use reads Db.shared at that moment rather than a copy held since
     * construction.
     */
    private val db get() = Db.shared
    /**
     * Last six digits of nanoTime, so names made in one test don't match rows left in Db by
     * earlier ones.
     */
    private val tag = (System.nanoTime() % 1_000_000).toString()
    /**
     * Set by OrderScreen's onDone callback and cleared by each show, so it reports only the most
     * recent screen.
     */
    private var done = false
    /**
     * Holds the order type, the order id to resume, and a generation count. It is compose state,
     * so changing it recomposes the content set in show.
     */
    private val shown = mutableStateOf(Triple(OrderType.COLLECTION, null as Int?, 0))
    private var started = false
    private var printer: StandInPrinter? = null
    private var server: ServerStandIn? = null
    /**
     * Read when the instance is built, before any test changes settings, and saved back in
     * restore.
     */
    private val saved = App.settings.value

    @After fun restore() {
        App.saveSettings(saved)
        printer?.close(); server?.stop(); System.clearProperty("touchpos.server")
        WebZoneService.zones.value = emptyList()
        // Reset because the card test sets it to true to get a paid answer.
        SumUpAPI.loggedIn = false
    }

    /** Opens a fresh OrderScreen, as Root does. */
    private fun show(type: OrderType, resume: Int? = null) {
        done = false
        // Incrementing the third part changes the key, so even the same type and order id gives a
        // fresh screen.
        shown.value = Triple(type, resume, shown.value.third + 1)
        if (!started) {
            started = true
            // The state is read inside the composition, so later shows recompose it. key(n) throws
            // away the old OrderScreen's remembered state.
            rule.setContent { val (t, r, n) = shown.value; key(n) { OrderScreen(t, r, onDone = { done = true }, onLogout = {}) } }
        }
        rule.waitForIdle()
    }

    /** A category of its own, listed first, holding [items]; returns their ids by name. */
    private fun menu(vararg items: MenuItem, cat: String = "Cat$tag"): Map<String, Int> {
        // The sort value is the negated time in hundredths of a second, taken modulo 100,000,000,
        // so it is smaller for each new category. This puts this test's category ahead of older
        // ones.
        db.saveCategory(Category(0, cat, "#795548", -(System.currentTimeMillis() / 10 % 100_000_000).toInt(), -1))
        val cid = db.getCategories().first { it.name == cat }.id
        // saveMenuItem returns the new item's id, which is mapped here by item name.
        return items.associate { it.name to db.saveMenuItem(it.copy(categoryId = cid, categoryName = cat)) }
    }

    private fun item(name: String, price: Double, track: Boolean = false, stock: Int = 0) =
        MenuItem(0, name, price, 0, "", "#4CAF50", true, 0, trackStock = track, stockQty = stock)

    /**
     * Taps the first match, for example a tile before the ticket line, and waits for idle so the
     * screen settles before the next step.
     */
    private fun tap(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).onFirst().performClick().also { rule.waitForIdle() }
    private fun inDialog(text: String, substring: Boolean = false) = rule.onNode(hasText(text, substring) and hasAnyAncestor(isDialog()))
    private fun tapInDialog(text: String, substring: Boolean = false) { inDialog(text, substring).performClick(); rule.waitForIdle() }
    /**
     * Finds a text field by its label text.
     */
    private fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label))
    private fun shows(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** The order that holds a line named [itemName]. */
    private fun orderWith(itemName: String): Order =
        db.getFullOrder(db.queryInt("SELECT MAX(OrderId) FROM OrderItems WHERE Name=?", itemName))!!

    /** Runs the main looper (App.scope) until [cond] holds. */
    private fun until(cond: () -> Boolean) {
        // Gives up after 15 seconds. Each pass idles the main looper so coroutines on App.scope
        // run, then sleeps so printer and network I/O on other threads can move on.
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    /** The printer stand-in as receipt and kitchen printer. */
    private fun printer(): StandInPrinter = StandInPrinter().also { p ->
        printer = p
        App.saveSettings(App.settings.value.copy(receiptPrinterType = "network", receiptPrinterIp = "127.0.0.1", receiptPrinterPort = p.port,
            kitchenPrinterType = "network", kitchenPrinterIp = "127.0.0.1", kitchenPrinterPort = p.port,
            receiptPrinterStar = false, kitchenPrinterStar = false))
    }

    /**
     * ISO-8859-1 maps each byte to one character, so the printed bytes can be searched as text.
     */
    private fun StandInPrinter.texts() = jobs.map { String(it, Charsets.ISO_8859_1) }

    @Test fun categoriesPickedAndItemsAdded() {
        menu(item("Tea$tag", 2.0), cat = "Drinks$tag")
        menu(item("Cake$tag", 3.0), cat = "Sweets$tag")
        show(OrderType.COLLECTION)
        tap("Drinks$tag"); tap("Tea$tag"); tap("Tea$tag")
        tap("Sweets$tag")
        // Opening Sweets removes the Tea tile from view, leaving only the ticket line.
        assertEquals(1, rule.onAllNodesWithText("Tea$tag").fetchSemanticsNodes().size)   // the ticket line only
        tap("Cake$tag")
        rule.onNodeWithText("2").assertExists()     // two teas on one line
        // Two teas at £2.00 plus a cake at £3.00 gives £7.00.
        rule.onAllNodesWithText("£7.00").assertCountEquals(2)  // subtotal and total
    }

    @Test fun optionSetChoicesAndCharges() {
        val id = menu(item("Burger$tag", 8.0)).getValue("Burger$tag")
        val set = db.saveOptionSet(0, "Extras$tag", "#2A2A4A", true)
        db.saveOptionSetItem(0, set, "Cheese", 1.0, 0); db.saveOptionSetItem(0, set, "Onion", 0.5, 1); db.saveOptionSetItem(0, set, "Bacon", 1.5, 2)
        db.setMenuItemOptionSets(id, listOf(set))
        show(OrderType.COLLECTION)
        tap("Burger$tag")
        tapInDialog("Cheese")
        // NO and FREE apply to the next option tapped.
        tapInDialog("NO"); tapInDialog("Onion")
        tapInDialog("FREE"); tapInDialog("Bacon")
        tapInDialog("ADD")
        // NO and FREE choices add nothing: 8.00 + 1.00.
        rule.onNodeWithText("Cheese  +£1.00, NO Onion, Bacon", substring = true).assertExists()
        rule.onAllNodesWithText("£9.00").assertCountEquals(3)  // line, subtotal, total
    }

    @Test fun plusMinusAndRemove() {
        menu(item("Chips$tag", 2.5))
        show(OrderType.COLLECTION)
        tap("Chips$tag")
        // Three portions at £2.50 gives £7.50 on the line, subtotal and total. After one minus,
        // two portions give £5.00.
        tap("+"); tap("+")
        rule.onAllNodesWithText("£7.50").assertCountEquals(3)
        tap("−")
        rule.onAllNodesWithText("£5.00").assertCountEquals(3)
        tap("✕")
        assertEquals(1, rule.onAllNodesWithText("Chips$tag").fetchSemanticsNodes().size)  // only the tile is left
    }

    @Test fun itemNoteAndPriceEdited() {
        menu(item("Steak$tag", 4.0))
        show(OrderType.COLLECTION)
        tap("Steak$tag")
        rule.onAllNodesWithText("Steak$tag").onLast().performClick(); rule.waitForIdle()   // the ticket line
        tapInDialog("NOTE")
        tapInDialog("Well done")
        tapInDialog("SAVE")
        tapInDialog("DONE")
        rule.onNodeWithText("Note: Well done").assertExists()
        // The line's price is clickable and opens the price editor, and onLast picks the ticket
        // line's price over the tile's.
        rule.onAllNodes(hasText("£4.00") and hasClickAction()).onLast().performClick(); rule.waitForIdle()
        field("Price each").performTextReplacement("3.50")
        tapInDialog("SAVE")
        // A new price of £3.50 each on one portion shows on the line, subtotal and total.
        rule.onAllNodesWithText("£3.50").assertCountEquals(3)
    }

    @Test fun kitchenNoteAndSendToKitchen() {
        val p = printer()
        menu(item("Curry$tag", 9.0))
        show(OrderType.COLLECTION)
        tap("Curry$tag")
        tap("NOTE")
        tapInDialog("No salt"); tapInDialog("Spicy")
        tapInDialog("SAVE")
        rule.onNodeWithText("Kitchen: No salt, Spicy").assertExists()
        // KITCHEN saves the order as OPEN, closes the screen, queues the order for sync and prints
        // a docket.
        tap("KITCHEN")
        assertTrue(done)
        val o = orderWith("Curry$tag")
        assertEquals(OrderStatus.OPEN, o.status)
        assertEquals("No salt, Spicy", o.kitchenNote)
        assertTrue(db.getPendingSyncOrders().any { it.id == o.id })   // queued for sync
        until { p.texts().any { it.contains("CURRY$tag") } }
        // The docket prints the item name and the kitchen note in capitals.
        assertTrue(p.texts().single { it.contains("CURRY$tag") }.contains("NOTE: NO SALT, SPICY"))
    }

    @Test fun soldOutRefusedAndTrackedStockCountedDown() {
        val ids = menu(item("Soup$tag", 3.0, track = true, stock = 0), item("Pie$tag", 4.0, track = true, stock = 2))
        show(OrderType.COLLECTION)
        // A tracked item with stock 0 shows SOLD OUT, and one with stock 2 shows "2 left".
        rule.onNodeWithText("SOLD OUT").assertExists()
        rule.onNodeWithText("2 left").assertExists()
        tap("Soup$tag")
        rule.onNodeWithText("Soup$tag — sold out").assertExists()
        tap("Pie$tag"); tap("Pie$tag"); tap("Pie$tag")
        // The third Pie tap is refused, so the saved line has 2 portions and the stock falls from
        // 2 to 0.
        rule.onNodeWithText("Pie$tag — only 2 in stock").assertExists()
        tap("KITCHEN")
        // stockInfo gives a pair: whether stock is tracked, and how much is left.
        assertEquals(true to 0, db.stockInfo(ids.getValue("Pie$tag")))
        assertEquals(2, orderWith("Pie$tag").items.single().quantity)
    }

    @Test fun discountByAmountAndByPercent() {
        menu(item("Pizza$tag", 12.0))
        show(OrderType.COLLECTION)
        tap("Pizza$tag")
        tap("DISCOUNT")
        field("Amount").performTextInput("2")
        tapInDialog("APPLY")
        rule.onNodeWithText("-£2.00").assertExists()
        rule.onNodeWithText("£10.00").assertExists()
        tap("DISCOUNT")
        tapInDialog("PERCENT %")
        // 20% of £12.00 is £2.40, so the total is £9.60. The percent discount replaces the £2.00
        // amount rather than adding to it, which would give £7.60.
        tapInDialog("20%")
        rule.onNodeWithText("-£2.40").assertExists()
        rule.onNodeWithText("£9.60").assertExists()
    }

    @Test fun cashWithChangeOpensDrawerAndPrintsReceipt() {
        val p = printer()
        menu(item("Wrap$tag", 6.5))
        show(OrderType.COLLECTION)
        tap("Wrap$tag")
        tap("PAY")
        // A tendered amount below the total is shown as short, and PAY CASH stays off.
        tapInDialog("5")
        inDialog("Short by £1.50").assertExists()
        inDialog("PAY CASH").assertIsNotEnabled()
        // Backspace removes the 5, then 20 is entered. £20.00 − £6.50 gives £13.50 change.
        tapInDialog("⌫"); tapInDialog("2"); tapInDialog("0")
        inDialog("Change: £13.50").assertExists()
        tapInDialog("PAY CASH")
        assertTrue(done)
        val o = orderWith("Wrap$tag")
        assertEquals(OrderStatus.PAID, o.status)
        assertEquals(PaymentMethod.CASH, o.paymentMethod)
        assertEquals(6.5, o.amountPaid, 0.001)   // what was taken, not what was tendered
        // Three jobs in this order: the drawer bytes, the receipt, and the kitchen docket.
        until { p.jobs.size >= 3 }
        val pulse = byteArrayOf(0x1B, 0x40, 0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())
        // The first job must equal this byte sequence exactly.
        assertTrue(p.jobs[0].contentEquals(pulse))
        assertTrue(p.texts()[1].contains("WRAP$tag"))   // receipt, then the kitchen docket (names in capitals)
        // The patterns allow any run of spaces, since the receipt pads between label and amount.
        assertTrue(Regex("Cash: +£20.00").containsMatchIn(p.texts()[1]) && Regex("Change: +£13.50").containsMatchIn(p.texts()[1]))
        // The docket shows PAID. The NOT PAID check rules out a plain substring hit inside "NOT
        // PAID".
        assertTrue(p.texts()[2].contains("WRAP$tag") && p.texts()[2].contains("PAID") && !p.texts()[2].contains("NOT PAID"))
    }

    @Test fun cardThroughSumUpNotPaidThenPaid() {
        // A set affiliate key and the granted permissions are what let CHARGE CARD reach the SumUp
        // reader call.
        App.saveSettings(App.settings.value.copy(sumupAffiliateKey = "AFF-TEST"))
        shadowOf(App.instance).grantPermissions(*SumUpManager.permissions)
        menu(item("Salad$tag", 7.0))
        show(OrderType.COLLECTION)
        tap("Salad$tag")
        tap("PAY")
        tapInDialog("CARD")
        tapInDialog("CHARGE CARD")
        rule.mainClock.advanceTimeBy(5_000)
        val refused = "Not paid: No SumUp card reader service is available on this till (SumUp code 2)"
        // Each poll also moves the compose clock on, so the screen's timed work goes ahead while
        // waiting for the refusal text.
        rule.waitUntil(10_000) { rule.mainClock.advanceTimeBy(100); shows(refused) }
        assertFalse(done)
        // A refused charge saves nothing, so no order line with this name exists yet.
        assertEquals(0, db.queryInt("SELECT COUNT(*) FROM OrderItems WHERE Name=?", "Salad$tag"))
        SumUpAPI.loggedIn = true   // a reader that answers paid
        tapInDialog("CHARGE CARD")
        rule.mainClock.advanceTimeBy(5_000); rule.waitForIdle()
        assertTrue(done)
        val o = orderWith("Salad$tag")
        assertEquals(PaymentMethod.CARD, o.paymentMethod)
        assertEquals(7.0, o.amountPaid, 0.001)
    }

    @Test fun cardChargeRoundsAHalfPennyUpAsTheTotalShows() {
        // 9.045 is held just below the half; the screen shows £9.05, and the reader is asked for that.
        assertEquals(money("£", 9.045), "£" + SumUpManager.payment(9.045, "£", "Order").total!!.toPlainString())
    }

    @Test fun collectionWithNameAndPhoneReopenedAndLeftUnpaid() {
        menu(item("Kebab$tag", 5.0))
        show(OrderType.COLLECTION)
        field("Name").performTextInput("Jo $tag")
        field("Phone").performTextInput("0711$tag")
        tap("Kebab$tag")
        tap("KITCHEN")
        val o = orderWith("Kebab$tag")
        assertEquals("Jo $tag", o.customerName); assertEquals("0711$tag", o.customerPhone)
        show(OrderType.COLLECTION, o.id)
        rule.onNode(hasSetTextAction() and hasText("Jo $tag")).assertExists()
        // Resuming by id brings back the saved line, so this item shows twice: once on its tile
        // and once on the ticket.
        assertEquals(2, rule.onAllNodesWithText("Kebab$tag").fetchSemanticsNodes().size)   // tile and ticket line
        tap("PAY")
        tapInDialog("LEAVE UNPAID")
        assertTrue(done)
        val back = db.getFullOrder(o.id)!!
        // LEAVE UNPAID closes the order as PAID with payment method NONE.
        assertEquals(OrderStatus.PAID, back.status)
        assertEquals(PaymentMethod.NONE, back.paymentMethod)
        // Reopening and finishing does not add a second copy of the line.
        assertEquals(1, back.items.size)
    }

    @Test fun eatInTableShownOccupiedAndReopened() {
        val table = "Z$tag"
        db.saveTable(PosTable(0, table, TableStatus.FREE, 2, 99, 99))
        menu(item("Lasagne$tag", 8.0))
        show(OrderType.EAT_IN)
        // Table tiles read "<name>\n<status>".
        tapInDialog("$table\nFREE")
        tap("Lasagne$tag")
        tap("KITCHEN")
        // Sending an eat-in order to the kitchen marks its table OCCUPIED. Paying it later frees
        // the table again.
        assertEquals(TableStatus.OCCUPIED, db.getTables().single { it.name == table }.status)
        show(OrderType.EAT_IN)
        tapInDialog("$table\nOCCUPIED")
        tapInDialog("OPEN ORDER")
        rule.onNodeWithText("EAT IN · $table").assertExists()
        assertEquals(2, rule.onAllNodesWithText("Lasagne$tag").fetchSemanticsNodes().size)
        tap("PAY"); tapInDialog("PAY CASH")
        assertEquals(TableStatus.FREE, db.getTables().single { it.name == table }.status)
        assertEquals(OrderStatus.PAID, orderWith("Lasagne$tag").status)
    }

    @Test fun deliveryCustomerFoundOrAddedWithPostcodeLookedUp() {
        val s = ServerStandIn.start().also { server = it }
        System.setProperty("touchpos.server", s.url)
        // The postcode lookup on the site knows only this postcode, which it places in Testford.
        s.feed("postcodes", JSONArray().put(JSONObject().put("postcode", "ZZ9 9ZZ").put("admin_district", "Testford")))
        db.saveCustomer(Customer(name = "Zed $tag", phone = "0700$tag", postcode = "LS6 3BD", houseNumber = "3", street = "Church Road", town = "Leeds"))
        menu(item("Naan$tag", 2.0))
        show(OrderType.DELIVERY)
        tap("CHOOSE CUSTOMER")
        // A lower-case search still finds the customer, so the search ignores case.
        field("Phone or name").performTextInput("zed $tag")
        tapInDialog("Zed $tag")
        // The chosen customer's address is shown as house number, street, town and postcode,
        // joined by commas.
        rule.onNodeWithText("3, Church Road, Leeds, LS6 3BD").assertExists()
        // A new customer: the postcode from the till's postcode list, then one only the lookup knows.
        tap("Zed $tag", substring = true)
        field("Phone or name").performTextInput("0799$tag")
        tapInDialog("NEW CUSTOMER")
        field("Name").performTextInput("ann lee")
        field("Postcode").performTextInput("ls6 2aa")
        tapInDialog("FIND")
        tapInDialog("Mill Lane, LS6 2AA, Leeds")
        field("No.").performTextInput("7")
        field("Postcode").performTextReplacement("ZZ9 9ZZ")
        tapInDialog("FIND")
        // The second FIND goes to the site over the network, so the wait is longer than for the
        // first, local lookup.
        rule.waitUntil(15_000) { shows(", ZZ9 9ZZ, Testford") }
        tapInDialog(", ZZ9 9ZZ, Testford")
        tapInDialog("SAVE CUSTOMER")
        val c = db.searchCustomers("0799$tag").single()
        // The name is capitalised. The street comes from the first pick and is kept, while the
        // town and postcode come from the second pick.
        assertEquals(listOf("Ann Lee", "7", "Mill Lane", "Testford", "ZZ9 9ZZ"), listOf(c.name, c.houseNumber, c.street, c.town, c.postcode))
        rule.onNodeWithText("7, Mill Lane, Testford, ZZ9 9ZZ").assertExists()
    }

    @Test fun deliveryChargeFromAreaOrWebZoneAndFreeAboveThreshold() {
        // Area pricing is on with a flat charge of 2.5 and free delivery from 30.0. The area
        // matches by postcode prefix and costs 3.75.
        App.saveSettings(App.settings.value.copy(deliveryEnabled = true, useAreaPricing = true, deliveryCharge = 2.5, freeDeliveryThreshold = 30.0))
        db.saveDeliveryArea(DeliveryArea(0, "Area$tag", "LS6 2", 3.75))
        db.saveCustomer(Customer(name = "Area $tag", phone = "0701$tag", postcode = "LS6 2AB", street = "Mill Lane", town = "Leeds"))
        db.saveCustomer(Customer(name = "Zone $tag", phone = "0702$tag", postcode = "LS6 1DL", street = "Victoria Road", town = "Leeds"))
        val s = ServerStandIn.start().also { server = it }
        System.setProperty("touchpos.server", s.url)
        // Links the restaurant, which WebZoneService needs before refresh can load the site's
        // zones.
        App.saveSettings(App.settings.value.copy(onlineOrdersSubdomain = "demo", onlineOrdersToken = "orders-token", restaurantPosToken = "pos-token"))
        s.feed("zones", JSONArray().put(JSONObject().put("name", "Hyde Park").put("fee", 4.2).put("postcodes", "LS6 1DL").put("enabled", true)))
        runBlocking { WebZoneService.refresh(force = true) }
        menu(item("Rice$tag", 3.0), item("Feast$tag", 30.0))
        show(OrderType.DELIVERY)
        tap("Rice$tag")
        tap("CHOOSE CUSTOMER"); field("Phone or name").performTextInput("0701$tag"); tapInDialog("Area $tag")
        // The first customer's postcode matches the area's prefix, so the charge is the area's
        // £3.75 rather than the flat £2.50.
        rule.onNodeWithText("£3.75").assertExists()
        tap("Area $tag", substring = true); field("Phone or name").performTextInput("0702$tag"); tapInDialog("Zone $tag")
        rule.onNodeWithText("Delivery (Hyde Park)").assertExists()
        // The second customer's postcode is in a web zone, so the zone's name and its £4.20 fee
        // are used.
        rule.onNodeWithText("£4.20").assertExists()
        tap("Feast$tag")
        // Rice at £3.00 plus Feast at £30.00 comes to £33.00, at or above the 30.0 threshold, so
        // delivery shows FREE.
        rule.onNodeWithText("FREE").assertExists()
        tap("PAY"); tapInDialog("LEAVE UNPAID")
        // The saved order stores a delivery charge of 0, matching what the screen showed.
        assertEquals(0.0, orderWith("Feast$tag").deliveryCharge, 0.001)
    }
}
