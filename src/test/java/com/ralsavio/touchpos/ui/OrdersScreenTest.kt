/*
 * Drives the Orders list and its order detail on a wide screen, with each order written straight
 * into the database by the order helper and then found on screen by its global number. A test
 * builds its orders and renders the screen, either through show or through its own setContent. It
 * then taps through the list, the detail and its dialogs with the finder helpers. Last it checks
 * the database, the server copy through serverOrder, the pending-delete setting or the jobs the
 * StandInPrinter received. Staff rights are tested by setting App.currentStaff, which noStaff
 * clears after every test.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Driver
import com.ralsavio.touchpos.data.Order
import com.ralsavio.touchpos.data.OrderItem
import com.ralsavio.touchpos.data.OrderStatus
import com.ralsavio.touchpos.data.OrderType
import com.ralsavio.touchpos.data.PaymentMethod
import com.ralsavio.touchpos.data.Staff
import com.ralsavio.touchpos.net.LicenseService
import com.ralsavio.touchpos.net.LicenseStatus
import com.ralsavio.touchpos.net.StandInTest
import com.ralsavio.touchpos.net.SyncService
import com.ralsavio.touchpos.pay.SumUpManager
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.printer.StandInPrinter

/** The Orders list by day, through the real screen, Db, the server stand-in and the printer stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp")
class OrdersScreenTest : StandInTest() {
    @get:Rule val compose = createComposeRule()

    /**
     * Clears the staff member set by the rights checks; left in place, a restricted staff member
     * would hide buttons in the next test.
     */
    @After fun noStaff() { App.currentStaff.value = null }

    /**
     * Saves a one-item PAID order and reads it back, so the returned copy carries the id and
     * globalNumber the rows are found by. Customer name and address are built from the item name,
     * so "Curry" gets the address "5 Mill Rd Curry". An order with PaymentMethod.NONE is stored
     * with nothing paid, and any other with its price paid in full.
     */
    private fun order(name: String, price: Double, pay: PaymentMethod = PaymentMethod.CASH, type: OrderType = OrderType.COLLECTION,
                      at: Date = Date(), status: OrderStatus = OrderStatus.PAID): Order {
        val o = Order(createdAt = at, orderType = type, customerName = "Cust $name", deliveryAddress = "5 Mill Rd $name",
            items = listOf(OrderItem(menuItemId = 0, name = name, unitPrice = price, quantity = 1)),
            paymentMethod = pay, amountPaid = if (pay == PaymentMethod.NONE) 0.0 else price, status = status)
        db.saveOrder(o)
        return db.getFullOrder(o.id)!!
    }

    private fun show() = compose.setContent { OrdersScreen(onClose = {}, onOpen = { _, _ -> }) }
    /**
     * A PAID order without a payment method is listed with "!" and four spaces before its number,
     * so order 12 saved that way is looked up as "!    #12", and a paid one as "#12".
     */
    private fun row(o: Order) = compose.onNodeWithText(if (o.status == OrderStatus.PAID && o.paymentMethod == PaymentMethod.NONE) "!    #${o.globalNumber}" else "#${o.globalNumber}")
    /**
     * Waits for the "Order #n" heading, so later taps act on the detail view and not on the list.
     */
    private fun open(o: Order) { row(o).performClick(); compose.onNodeWithText("Order #${o.globalNumber}").assertIsDisplayed() }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun inDialog(text: String) = compose.onNode(hasText(text, substring = true) and hasAnyAncestor(isDialog()))
    /**
     * Matches only nodes inside a dialog, so a button that also sits on the screen behind it, such
     * as CASH, is not hit; waitForIdle lets the dialog act before the next step.
     */
    private fun tapInDialog(text: String) { compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick(); compose.waitForIdle() }
    /**
     * Replaces the text of the field whose label contains the given words.
     */
    private fun field(label: String, value: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(value)

    @Test fun listsTheDayAndStepsToTheDayBeforeAndAfter() {
        // One day in milliseconds, 86,400,000; the other two orders are dated one day before now
        // and one day after.
        val day = 24 * 3600 * 1000L
        val today = order("Soup", 4.0)
        val before = order("Stew", 5.0, at = Date(System.currentTimeMillis() - day))
        val after = order("Tart", 6.0, at = Date(System.currentTimeMillis() + day))
        show()
        row(today).assertIsDisplayed(); row(before).assertDoesNotExist()
        // ‹ steps back one day, so the list then holds only yesterday's order.
        tap("‹")
        row(before).assertIsDisplayed(); row(today).assertDoesNotExist()
        // Two steps forward, from yesterday through today to tomorrow.
        tap("›"); tap("›")
        row(after).assertIsDisplayed(); row(today).assertDoesNotExist()
    }

    @Test fun notPaidShowsOnlyTheUnpaidOrders() {
        val paid = order("Bun", 2.0)
        val unpaid = order("Pie", 3.0, pay = PaymentMethod.NONE)
        show()
        // The filter chips show a count in brackets after their label, so they are matched by
        // prefix.
        compose.onNodeWithText("NOT PAID (", substring = true).performClick()
        row(unpaid).assertIsDisplayed(); row(paid).assertDoesNotExist()
        compose.onNodeWithText("ALL (", substring = true).performClick()
        row(paid).assertIsDisplayed()
    }

    @Test fun anOrdersDetailShowsItsItemsAndAddress() {
        val o = order("Curry", 9.0, type = OrderType.DELIVERY)
        show()
        open(o)
        compose.onNodeWithText("1x Curry").assertIsDisplayed()
        compose.onNodeWithText("5 Mill Rd Curry").assertIsDisplayed()
    }

    @Test fun editChangesPaymentAmountsCustomerAndNoteAndStaffWithoutRightsOnlyThePayment() {
        val o = order("Kebab", 10.0, type = OrderType.DELIVERY)
        val u = order("Wrap", 7.0, pay = PaymentMethod.NONE)
        show()
        open(o)
        tap("EDIT ORDER")
        tap("CARD")
        // The delivery order paid 10.00 is moved to card with 12.00 paid, a 1.50 discount, a new
        // name and a note, and the note is read back as kitchenNote.
        field("Amount paid", "12.00")
        field("Name", "Zed")
        field("Discount amount", "1.50")
        field("Note", "No onions")
        tap("SAVE")
        val e = db.getFullOrder(o.id)!!
        assertEquals(PaymentMethod.CARD, e.paymentMethod)
        assertEquals(12.0, e.amountPaid, 0.001)
        assertEquals(1.5, e.discountAmount, 0.001)
        assertEquals("Zed", e.customerName)
        assertEquals("No onions", e.kitchenNote)

        // A staff member without canEditOrders gets CHANGE PAYMENT in place of EDIT ORDER, and the
        // dialog has no Name field.
        App.currentStaff.value = Staff(0, "Bob", "1111", canEditOrders = false)
        open(u)
        tap("CHANGE PAYMENT")
        compose.onNodeWithText("Name").assertDoesNotExist()
        // Choosing CASH for the unpaid 7.00 order stores 7.00 as paid, although it was saved with
        // 0, while the customer name keeps its saved value.
        tap("CASH")
        tap("SAVE")
        val p = db.getFullOrder(u.id)!!
        assertEquals(PaymentMethod.CASH, p.paymentMethod)
        assertEquals(7.0, p.amountPaid, 0.001)
        assertEquals("Cust Wrap", p.customerName)
    }

    @Test fun reprintSendsTheReceiptToThePrinter() {
        // Sends the receipt to the StandInPrinter's local port, one copy, plain ESC/POS; the check
        // looks for the item line upper-cased, as the receipt prints it.
        StandInPrinter().use { printer ->
            App.saveSettings(App.settings.value.copy(receiptPrinterType = "network", receiptPrinterIp = "127.0.0.1",
                receiptPrinterPort = printer.port, receiptPrinterStar = false, receiptCopies = 1))
            val o = order("Reprinted Naan", 3.0)
            show()
            open(o)
            tap("REPRINT RECEIPT")
            // Polls, because the job may reach the printer after the tap returns.
            until { printer.jobs.any { String(it, Charsets.ISO_8859_1).contains("1x REPRINTED NAAN") } }
        }
    }

    @Test fun deleteRemovesTheOrderHereAndQueuesItToBothServersButNotForStaffWithoutRights() {
        // licensed() and linked() let syncNow post both orders, so the order to be deleted is on
        // the server before the delete.
        licensed(); linked()
        val o = order("Deleted Dal", 5.0)
        val kept = order("Kept Dal", 5.0)
        run { SyncService.syncNow() }
        assertTrue(serverOrder(o) != null)
        // No valid licence for now: the back-office delete must wait in the queue.
        @Suppress("UNCHECKED_CAST")
        (LicenseService::class.java.getDeclaredField("state").apply { isAccessible = true }.get(null) as MutableStateFlow<LicenseStatus>)
            .value = LicenseStatus.NotActivated
        show()
        open(o)
        tap("DELETE ORDER")
        tap("Delete")
        // The order leaves the local database as soon as the delete is confirmed.
        assertNull(db.getFullOrder(o.id))
        until { serverOrder(o) == null }                                   // the restaurant site
        // The back-office delete waits as a JSON array in the setting SyncService.PendingDeletes;
        // exactly one entry shows it was queued and not sent.
        until { JSONArray(db.getSetting("SyncService.PendingDeletes") ?: "[]").length() == 1 }
        licensed()
        run { SyncService.syncNow() }
        assertEquals("[]", db.getSetting("SyncService.PendingDeletes"))                        // the back office took it

        // Without canDeleteOrders the detail view shows no delete button at all.
        App.currentStaff.value = Staff(0, "Bob", "1111", canDeleteOrders = false)
        open(kept)
        compose.onNodeWithText("DELETE ORDER").assertDoesNotExist()
    }

    @Test fun assignDriverStoresTheDriverOnTheOrder() {
        // A name unique to this run, so the tap in the driver list finds only this driver.
        val name = "Driver ${System.nanoTime()}"
        db.saveDriver(Driver(0, name, ""))
        val o = order("Biryani", 8.0, type = OrderType.DELIVERY)
        show()
        open(o)
        tap("ASSIGN DRIVER")
        compose.onNodeWithText(name).performScrollTo().performClick()
        // The choice is stored without a save step and shown on the detail as "DRIVER: name".
        assertEquals(name, db.getFullOrder(o.id)!!.driverName)
        compose.onNodeWithText("DRIVER: $name").assertIsDisplayed()
    }

    @Test fun openPayReopensTheOrderOnTheOrderScreen() {
        val o = order("Open Samosa", 4.0, type = OrderType.EAT_IN, status = OrderStatus.OPEN, pay = PaymentMethod.NONE)
        compose.setContent {   // as Root switches from the Orders list to the order screen
            // Holds the id and type passed to onOpen; while it is null the Orders list shows, and
            // once it is set the OrderScreen resumes that order.
            var open by remember { mutableStateOf<Pair<Int, OrderType>?>(null) }
            val (id, type) = open ?: (null to OrderType.EAT_IN)
            if (id == null) OrdersScreen(onClose = {}, onOpen = { i, t -> open = i to t })
            else OrderScreen(type = type, resumeOrderId = id, onDone = {}, onLogout = {})
        }
        open(o)
        tap("OPEN / PAY")
        // The detail heading is gone and the order screen lists the resumed order's item.
        compose.onNodeWithText("Order #${o.globalNumber}").assertDoesNotExist()
        compose.onNodeWithText("Open Samosa").assertIsDisplayed()
    }

    @Test fun takePaymentOfAnUnpaidOrderByCardNotPaidThenCash() = StandInPrinter().use { printer ->
        licensed(); linked()
        // The affiliate key and the granted SumUpManager permissions let the CARD path start a
        // charge; the key is cleared again at the end of the test.
        App.saveSettings(App.settings.value.copy(receiptPrinterType = "network", receiptPrinterIp = "127.0.0.1",
            receiptPrinterPort = printer.port, receiptPrinterStar = false, receiptCopies = 1, sumupAffiliateKey = "AFF-TEST"))
        shadowOf(App.instance).grantPermissions(*SumUpManager.permissions)
        val o = order("Later Pie", 6.0, pay = PaymentMethod.NONE)
        run { SyncService.syncNow() }   // the restaurant knows the order by the created_at posted now
        show()
        open(o)
        compose.onNodeWithText("TAKE PAYMENT", substring = true).performClick()
        tapInDialog("CARD")
        tapInDialog("CHARGE CARD")
        // Moves the test clock 5 seconds on, then keeps moving it 100 ms per poll, for up to 10
        // seconds, until "Not paid:" appears.
        compose.mainClock.advanceTimeBy(5_000)
        // the card stand-in answers not paid
        compose.waitUntil(10_000) { compose.mainClock.advanceTimeBy(100); compose.onAllNodes(hasText("Not paid:", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // A refused card charge leaves the order unpaid.
        assertEquals(PaymentMethod.NONE, db.getFullOrder(o.id)!!.paymentMethod)
        tapInDialog("CASH")
        tapInDialog("PAY CASH")
        // Paying cash stores CASH and the full 6.00.
        val p = db.getFullOrder(o.id)!!
        assertEquals(PaymentMethod.CASH, p.paymentMethod)
        assertEquals(6.0, p.amountPaid, 0.001)
        // The change reaches the server copy, which reports the method in lower case.
        until { serverOrder(o)?.optString("payment_method") == "cash" }
        // Two jobs are awaited before either is checked: the first must equal these bytes exactly,
        // and the second must hold the receipt's item line.
        val pulse = byteArrayOf(0x1B, 0x40, 0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())
        until { printer.jobs.size >= 2 }
        assertTrue(printer.jobs[0].contentEquals(pulse))
        assertTrue(String(printer.jobs[1], Charsets.ISO_8859_1).contains("1x LATER PIE"))
        // Clears the affiliate key so later tests start without one.
        App.saveSettings(App.settings.value.copy(sumupAffiliateKey = ""))
    }
}
