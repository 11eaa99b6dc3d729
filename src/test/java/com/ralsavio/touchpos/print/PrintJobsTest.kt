package com.ralsavio.touchpos.print

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.Order
import com.ralsavio.touchpos.data.OrderItem
import com.ralsavio.touchpos.data.OrderStatus
import com.ralsavio.touchpos.data.OrderType
import com.ralsavio.touchpos.data.PaymentMethod
import com.ralsavio.touchpos.net.DayClose
import com.starmicronics.stario10.StarPrinter
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import standin.printer.StandInPrinter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/** Print jobs through PrintService (and StarPrint) against the stand-in printers. */
@RunWith(AndroidJUnit4::class)
class PrintJobsTest {
    /**
     * Each test instance gets its own pair of printers listening on their own ports.
     */
    private val receipt = StandInPrinter()
    private val kitchen = StandInPrinter()

    @Before fun pointSettingsAtStandIns() {
        App.saveSettings(App.settings.value.copy(
            restaurantName = "Café Ralsa", receiptCopies = 1, receiptPrinterStar = false, kitchenPrinterStar = false,
            receiptPrinterType = "network", receiptPrinterIp = "127.0.0.1", receiptPrinterPort = receipt.port,
            kitchenPrinterType = "network", kitchenPrinterIp = "127.0.0.1", kitchenPrinterPort = kitchen.port))
    }

    private val saved = App.settings.value

    @After fun closeStandIns() { receipt.close(); kitchen.close(); App.saveSettings(saved) }

    /**
     * A getter, so each use sees settings saved earlier in the same test.
     */
    private val s get() = App.settings.value

    /** The job as text, with the ESC/POS commands (ESC @, and the 3-byte ESC x n / GS x n) taken out. */
    private fun text(job: ByteArray) =
        String(job, charset("windows-1252")).replace(Regex("\u001b@|[\u001b\u001d][\\s\\S]{2}"), "")

    /** Asserts a whole line with [l] on the left and [r] right-aligned. */
    private fun assertRow(t: String, l: String, r: String) =
        assertTrue("no line \"$l ... $r\" in:\n$t", Regex("(?m)^" + Regex.escape(l) + " +" + Regex.escape(r) + "$").containsMatchIn(t))

    private fun item(name: String, qty: Int = 1, options: List<String> = emptyList(), charge: Double = 0.0,
                     notes: String? = null, vatMode: String = ""): OrderItem {
        // Prices come from the menu row with that name; first throws if no menu item has it.
        val m = Db.shared.getAllMenuItems().first { it.name == name }
        return OrderItem(menuItemId = m.id, name = m.name, unitPrice = m.price, quantity = qty, notes = notes,
            options = options, optionsCharge = charge, vatMode = vatMode)
    }

    @Test fun receiptHasHeaderLinesVatTotalsAndCopies() = runBlocking {
        App.saveSettings(s.copy(receiptCopies = 2))
        val o = Order(dailyNumber = 7, orderType = OrderType.DELIVERY, customerName = "Ann Lee",
            deliveryAddress = "1 High St\nLeeds", deliveryCharge = 2.50, paymentMethod = PaymentMethod.CASH, amountPaid = 40.0,
            items = listOf(item("Beef Burger", 2, listOf("Extra cheese +£1.50", "No onions"), 1.50), item("Coke")))

        // With receiptCopies at 2, the receipt arrives as two byte-identical jobs.
        assertNull(PrintService.printReceipt(o, s))

        val jobs = receipt.awaitJobs(2)
        assertEquals(2, jobs.size)
        assertTrue(jobs[0].contentEquals(jobs[1]))
        val t = text(jobs[0])
        for (l in listOf("Café Ralsa", "ORDER NO: 7", "DELIVERY", "CASH", "PAID", "DELIVER TO:", "ANN LEE", "1 HIGH ST", "LEEDS"))
            assertTrue("no line $l in:\n$t", t.lines().contains(l))
        // Two burgers make £22.00, so one costs 11.00. The extra cheese line is the 1.50 option
        // charge times 2, giving £3.00. The subtotal is 22.00 + 3.00 + 2.50 = £27.50; adding £2.50
        // delivery gives £30.00, whose VAT at 20% inclusive is 30.00 / 6 = £5.00.
        assertRow(t, "2x BEEF BURGER", "£22.00")
        assertRow(t, "   + EXTRA CHEESE", "£3.00")
        assertTrue(t.lines().contains("   NO ONIONS"))
        assertRow(t, "1x COKE", "£2.50")
        assertRow(t, "Subtotal:", "£27.50")
        assertRow(t, "Delivery:", "£2.50")
        assertRow(t, "TOTAL:", "£30.00")
        assertRow(t, "incl. VAT (20%):", "£5.00")
        // £40.00 paid against a £30.00 total gives £10.00 change.
        assertRow(t, "Cash:", "£40.00")
        assertRow(t, "Change:", "£10.00")
        // A receipt sends nothing to the kitchen printer.
        assertTrue(kitchen.jobs.isEmpty())
    }

    @Test fun aLongUnbrokenItemNameWrapsOntoIndentedLines() {
        val name = "Chateaubriand".repeat(5)
        val o = Order(dailyNumber = 2, items = listOf(OrderItem(menuItemId = 0, name = name, unitPrice = 30.0)))
        // The print runs on its own thread with a 20 s join, so a wrap that never ends fails the
        // test instead of hanging it.
        val job = thread { runBlocking { PrintService.printReceipt(o, s) } }
        job.join(20_000)
        assertFalse("the receipt never finished", job.isAlive)
        val t = text(receipt.awaitJobs(1).single())
        // Whitespace is removed before matching, so however the 65-character name is split and
        // indented, all of it must be printed, followed by its price.
        assertTrue(t, t.replace(Regex("\\s"), "").contains("1x" + name.uppercase() + "£30.00"))
    }

    @Test fun kitchenTicketGroupsItemsByCategoryWithoutPrices() = runBlocking {
        val o = Order(dailyNumber = 3, orderType = OrderType.COLLECTION, customerName = "Bob", kitchenNote = "nut allergy",
            items = listOf(item("Coke"), item("Beef Burger", 2, notes = "well done"), item("Soup of the Day", options = listOf("No croutons"))))

        assertNull(PrintService.printKitchen(o, s))

        val t = text(kitchen.awaitJobs(1).single())
        val order = listOf(" STARTERS ", "1x SOUP OF THE DAY", "   NO CROUTONS", " MAINS ", "2x BEEF BURGER",
            "   * WELL DONE", " DRINKS ", "1x COKE", " NOTE: NUT ALLERGY ")
        // Every fragment must be found, at rising positions: starters, then mains, then drinks,
        // with the note last.
        val at = order.map { t.indexOf(it) }
        assertTrue("out of order $at in:\n$t", at.all { it >= 0 } && at == at.sorted())
        for (l in listOf("ORDER NO: 3", "COLLECTION", "PAY ON COLLECTION", "NOT PAID", "COLLECTION FOR:", "BOB"))
            assertTrue("no line $l in:\n$t", t.lines().contains(l))
        // The kitchen ticket carries no prices, and nothing reaches the receipt printer.
        assertFalse(t.contains("£"))
        assertTrue(receipt.jobs.isEmpty())
    }

    @Test fun cashDrawerPulseIsSentAndLogged() = runBlocking {
        val before = Db.shared.getCashDrawerEvents(Date(), false).size

        assertNull(PrintService.openCashDrawer(s, "Anna"))

        // The job must be exactly this byte sequence, and exactly one more cash drawer event is
        // logged, under "Anna" with today's ISO date.
        val pulse = byteArrayOf(0x1B, 0x40, 0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())
        assertTrue(receipt.awaitJobs(1).single().contentEquals(pulse))
        val events = Db.shared.getCashDrawerEvents(Date(), false)
        assertEquals(before + 1, events.size)
        assertEquals("Anna", events.last().first)
        assertTrue(events.last().second.startsWith(Db.isoDate(Date())))
    }

    @Test fun closingTheDayPrintsTheZReport() = runBlocking {
        Db.shared.markZReported()   // start from a closed day
        Db.shared.saveOrder(Order(orderType = OrderType.EAT_IN, paymentMethod = PaymentMethod.CASH, amountPaid = 13.50,
            status = OrderStatus.PAID, items = listOf(item("Fish & Chips"))))
        Db.shared.saveOrder(Order(orderType = OrderType.DELIVERY, paymentMethod = PaymentMethod.CARD, amountPaid = 30.0,
            status = OrderStatus.PAID, driverName = "Dave", items = listOf(item("Beef Burger", 2), item("Coke", 2), item("Chips"))))
        Db.shared.logCashDrawerOpen("Anna")

        // Gross is 13.50 + 30.00 = 43.50. VAT at 20% inclusive is 43.50 / 6 = 7.25, leaving 36.25
        // net. The whole 30.00 delivery order is credited to driver Dave, and the final summary
        // counts no orders left in the day.
        assertNull(DayClose.closeDay(false))

        val t = text(receipt.awaitJobs(1).single())
        assertTrue(t.lines().contains("*** Z REPORT ***"))
        assertTrue(t.lines().contains(SimpleDateFormat("dd/MM/yyyy", Locale.UK).format(Date())))
        assertRow(t, "Total Orders:", "2")
        assertRow(t, "  Eat In:", "1")
        assertRow(t, "  Delivery:", "1")
        assertRow(t, "Gross Revenue:", "£43.50")
        assertRow(t, "VAT:", "£7.25")
        assertRow(t, "Net Revenue:", "£36.25")
        assertRow(t, "  Cash:", "£13.50")
        assertRow(t, "    Eat In:", "£13.50")
        assertRow(t, "  Card:", "£30.00")
        assertRow(t, "  Cash Drawer Opens:", "1")
        assertRow(t, "  Dave (1x):", "£30.00")
        assertRow(t, "  2x Beef Burger", "£22.00")
        assertTrue(t.lines().contains("*** END OF Z REPORT ***"))
        assertEquals(0, Db.shared.getDailySummary(Date(), true).orders)
    }

    @Test fun vatReportPrintsTheQuarter() = runBlocking {
        // Builds noon on the 10th of the given month of 2025, so both orders fall in Q1.
        fun at(month: Int) = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).parse("2025-%02d-10 12:00".format(month))!!
        Db.shared.saveOrder(Order(createdAt = at(2), paymentMethod = PaymentMethod.CASH, amountPaid = 13.50,
            status = OrderStatus.PAID, items = listOf(item("Fish & Chips"))))
        Db.shared.saveOrder(Order(createdAt = at(3), paymentMethod = PaymentMethod.CARD, amountPaid = 6.50,
            status = OrderStatus.PAID, items = listOf(item("Coke", 2), item("Water", vatMode = "zero"))))

        // Revenue is 13.50 + 6.50 = 20.00, of which the zero-rated water is 1.50. VAT applies to
        // the other 18.50 at 20% inclusive: 18.50 / 6 = 3.083, printed as £3.08, which leaves
        // £16.92 net.
        assertNull(PrintService.printVatReport(Db.shared.getQuarterlySummary(1, 2025), s))

        val t = text(receipt.awaitJobs(1).single())
        assertTrue(t.lines().contains("VAT REPORT - Q1 2025"))
        assertTrue(t.lines().contains("January - March 2025"))
        assertRow(t, "FEBRUARY", "1 orders")
        assertRow(t, "MARCH", "1 orders")
        assertRow(t, "TOTAL REVENUE:", "£20.00")
        assertRow(t, "TOTAL VAT:", "£3.08")
        assertRow(t, "TOTAL NET:", "£16.92")
        assertRow(t, "Zero-rated sales:", "£1.50")
        assertRow(t, "Cash:", "£13.50")
        assertRow(t, "Card:", "£6.50")
        assertRow(t, "Orders:", "2")
    }

    @Test fun testPrintReachesReceiptAndKitchenPrinter() = runBlocking {
        // The call with false reaches the receipt printer and the one with true reaches the
        // kitchen printer. Each prints its own heading with the restaurant name.
        assertNull(PrintService.testPrint(s, false))
        assertNull(PrintService.testPrint(s, true))

        val r = text(receipt.awaitJobs(1).single())
        val k = text(kitchen.awaitJobs(1).single())
        assertTrue(r.lines().contains("RECEIPT PRINTER") && r.lines().contains("Café Ralsa") && r.contains("Test print OK - £1.23"))
        assertTrue(k.lines().contains("KITCHEN PRINTER") && k.lines().contains("Café Ralsa") && k.contains("Test print OK - £1.23"))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun starImageLeavesOutAnEscapeCommandsParameter() {
        val plain = StarPrint.render("AB\n".toByteArray(), 48, 576).first!!
        // The three leading bytes are one escape command with its parameter. The image must be
        // pixel-identical to the plain one, so neither the command nor its parameter leaves any
        // mark.
        val sized = StarPrint.render(byteArrayOf(0x1B, 0x21, 0x30) + "AB\n".toByteArray(), 48, 576).first!!
        assertTrue(plain.sameAs(sized))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun starPrinterGetsTheStreamAsAnImageAndTheDrawerAsAnAction() = runBlocking {
        App.saveSettings(s.copy(receiptPrinterStar = true))

        assertNull(PrintService.printReceipt(Order(dailyNumber = 1, items = listOf(item("Coke"))), s))
        // With Star output on, the receipt goes to StarPrinter under the receipt printer's IP
        // instead of the socket.
        assertEquals("127.0.0.1", StarPrinter.lastIdentifier)
        val doc = JSONObject(StarPrinter.lastDocument!!).getJSONArray("documents").getJSONArray(0)
        assertEquals(1, doc.length())
        val printer = doc.getJSONObject(0).getJSONArray("printer")
        // The whole stream becomes one image 576 dots wide and more than 600 dots high, followed
        // by a partial cut.
        val image = printer.getJSONObject(0).getJSONObject("image")
        assertEquals(576, image.getInt("width"))
        assertTrue("image only ${image.getInt("height")} dots high", image.getInt("height") > 600)
        assertEquals("Partial", printer.getJSONObject(1).getString("cut"))

        assertNull(PrintService.openCashDrawer(s, "Anna"))
        val drawer = JSONObject(StarPrinter.lastDocument!!).getJSONArray("documents").getJSONArray(0)
        // The drawer opens through a drawer action in a document of its own, and no bytes reach
        // the receipt socket.
        assertEquals("[{\"drawer\":[{\"open\":\"No1\"}]}]", drawer.toString())
        assertTrue(receipt.jobs.isEmpty())
    }
}
