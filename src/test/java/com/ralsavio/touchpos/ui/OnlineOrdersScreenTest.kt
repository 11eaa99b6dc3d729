/*
 * Drives OnlineOrdersScreen through helpers inherited from StandInTest: linked, feedWebOrder,
 * webOrder, until and db. Each test feeds web orders to the site, lets the screen's poll or a
 * direct fetch pick them up, taps buttons, then polls the site's order status or StandInPrinter's
 * jobs. Rows read "#W<id>  <label>" with two spaces. The site's pending, confirmed, delivered and
 * cancelled statuses show as Pending, Accepted, Completed and Rejected.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Order
import com.ralsavio.touchpos.net.OnlineOrdersService
import com.ralsavio.touchpos.net.StandInTest
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import standin.printer.StandInPrinter

/** The Online orders screen against the restaurant site's stand-in (web orders fed through its admin API). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp")
class OnlineOrdersScreenTest : StandInTest() {
    @get:Rule val compose = createComposeRule()

    /** Web order ids stay unique across tests: the service remembers the ids it has seen. */
    private fun web(item: String, status: String = "pending", service: String = "delivery"): Int =
        feedWebOrder("""{"id": ${(System.nanoTime() / 1000 % 100_000_000).toInt()}, "status": "$status", "service_type": "$service",
            "customer_name": "Web Ann", "delivery_address": "1 High St", "payment_method": "cash",
            "items": [{"item_name": "$item", "quantity": 1, "unit_price": 8.5}]}""")

    private fun show() = compose.setContent { OnlineOrdersScreen(onClose = {}) }
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) { waitFor(text); compose.onNodeWithText(text).performClick() }
    private fun siteStatus(id: Int) = webOrder(id).getString("status")
    /**
     * Looks through today's orders saved with clerk "Online", loads each in full, and returns the
     * first that has a line with this item name, or null.
     */
    private fun savedHere(item: String): Order? = db.getOrdersByDate(Date()).filter { it.clerkName == "Online" }
        .mapNotNull { db.getFullOrder(it.id) }.firstOrNull { o -> o.items.any { it.name == item } }
    /**
     * Points both the receipt and the kitchen printer at the same StandInPrinter port as non-Star
     * printers, with one receipt copy. printOnline decides whether accepted web orders print by
     * themselves.
     */
    private fun printers(printer: StandInPrinter, printOnline: Boolean) = App.saveSettings(App.settings.value.copy(
        receiptPrinterType = "network", receiptPrinterIp = "127.0.0.1", receiptPrinterPort = printer.port, receiptPrinterStar = false,
        kitchenPrinterType = "network", kitchenPrinterIp = "127.0.0.1", kitchenPrinterPort = printer.port, kitchenPrinterStar = false,
        receiptCopies = 1, printOnlineOrders = printOnline))

    @Test fun theListFillsFromTheSiteAndANewOrderShows() {
        linked()
        val a = web("Margherita")
        show()
        waitFor("#W$a  Pending")
        val b = web("Calzone")
        // Fetches directly rather than waiting for the screen's own poll to see the second order.
        run { OnlineOrdersService.fetch() }
        waitFor("#W$b  Pending")
    }

    @Test fun acceptConfirmsSavesAsATillOrderAndPrintsKitchenAndReceipt() = StandInPrinter().use { printer ->
        linked(); printers(printer, printOnline = true)
        val item = "Pizza${System.nanoTime() % 100_000}"
        val id = web(item)
        show()
        waitFor("#W$id  Pending")
        tap("ACCEPT")
        until { siteStatus(id) == "confirmed" }
        // Both the kitchen slip and the receipt name the item, so two jobs must match. ISO-8859-1
        // turns each byte into one character, and the ignore-case match covers the kitchen slip's
        // capitals.
        until { printer.jobs.count { String(it, Charsets.ISO_8859_1).contains(item, ignoreCase = true) } == 2 }
        assertEquals("Web Ann", savedHere(item)!!.customerName)
        waitFor("#W$id  Accepted")
    }

    @Test fun theNextStepButtonMovesAnOrderThroughToDelivered() {
        linked()
        val delivery = web("Lasagne", status = "confirmed")
        val collection = web("Risotto", status = "confirmed", service = "collection")
        show()
        tap("#W$delivery  Accepted")
        // Each next-step button and the site status it must produce. Each step waits for that
        // status before the next tap.
        for ((button, status) in listOf("PREPARING" to "preparing", "OUT FOR DELIVERY" to "out_for_delivery", "DELIVERED" to "delivered")) {
            tap(button)
            until { siteStatus(delivery) == status }
        }
        waitFor("#W$delivery  Completed")   // the re-poll is in, so the buttons take taps again
        tap("#W$collection  Accepted")
        tap("PREPARING")
        tap("READY TO COLLECT")
        until { siteStatus(collection) == "ready" }
    }

    @Test fun rejectAfterConfirmingCancelsTheOrder() {
        linked()
        val id = web("Rejected Soup")
        show()
        waitFor("#W$id  Pending")
        // REJECT only asks for confirmation, so the site still holds pending until the "Reject"
        // confirm is tapped.
        tap("REJECT")
        assertEquals("pending", siteStatus(id))
        tap("Reject")
        until { siteStatus(id) == "cancelled" }
        waitFor("#W$id  Rejected")
    }

    @Test fun printPrintsTheOrdersKitchenSlipAndReceipt() = StandInPrinter().use { printer ->
        linked(); printers(printer, printOnline = false)
        val item = "Pasta${System.nanoTime() % 100_000}"
        val id = web(item, status = "confirmed")
        show()
        tap("#W$id  Accepted")
        tap("PRINT")
        until { printer.jobs.count { String(it, Charsets.ISO_8859_1).contains(item, ignoreCase = true) } == 2 }
    }

    @Test fun theAutoAcceptSwitchIsSavedAndHonouredOnTheNextNewOrder() {
        linked(autoAccept = false)
        show()
        // The auto-accept switch is the only toggleable node on the screen.
        compose.onNode(isToggleable()).performClick()
        compose.waitForIdle()
        assertTrue(App.settings.value.autoAcceptOnlineOrders)
        // The switch is saved in both places, the in-memory settings and the Db's settings.
        assertTrue(db.getSettings().autoAcceptOnlineOrders)
        val item = "Tikka${System.nanoTime() % 100_000}"
        val id = web(item)
        run { OnlineOrdersService.fetch() }
        // With auto-accept on, fetch confirms the new order on the site and saves a till copy,
        // with no tap needed.
        assertEquals("confirmed", siteStatus(id))
        assertTrue(savedHere(item) != null)
        // Turns auto-accept back off, so later tests do not accept new orders by themselves.
        linked(autoAccept = false)
    }
}
