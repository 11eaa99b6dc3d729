/*
 * Checks the day report, the X and Z reports, the quarterly VAT report and the monthly VAT return.
 * Each test saves orders straight into the database, opens the screen, and compares what it shows,
 * what the StandInPrinter received and what the server state holds. Before each test the receipt
 * printer is pointed at the printer's local port with the pound sign as currency and no staff
 * logged in, and the printer is closed after. The day tests first call db.markZReported so the
 * day's figures start from the orders they save. The VAT return tests feed a web order to the
 * server.
 */
package com.ralsavio.touchpos.ui

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.Order
import com.ralsavio.touchpos.data.OrderItem
import com.ralsavio.touchpos.data.OrderStatus
import com.ralsavio.touchpos.data.OrderType
import com.ralsavio.touchpos.data.PaymentMethod
import com.ralsavio.touchpos.data.Staff
import com.ralsavio.touchpos.net.StandInTest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import standin.printer.StandInPrinter

/** Reports (X, Z), the VAT report and the VAT return, through the screens, the stand-in printer and server. */
@RunWith(AndroidJUnit4::class)
class ReportsScreensTest : StandInTest() {
    @get:Rule val ui = createComposeRule()
    /**
     * One printer per test instance, opened when the instance is built and closed after the test.
     */
    private val printer = StandInPrinter()

    @Before fun printerAndStaff() {
        App.saveSettings(App.settings.value.copy(receiptPrinterType = "network", receiptPrinterStar = false,
            receiptPrinterIp = "127.0.0.1", receiptPrinterPort = printer.port, currency = "£"))
        App.currentStaff.value = null
    }

    @After fun closePrinter() = printer.close()

    /**
     * Saves a PAID order with its total paid and a clerk set; the returned object is the one
     * saved, so tests read total and taxAmount from it without a reload.
     */
    private fun saved(type: OrderType, pay: PaymentMethod, name: String, price: Double, qty: Int = 1, delivery: Double = 0.0,
                      driver: String = "", at: Date = Date()): Order {
        val o = Order(createdAt = at, orderType = type, items = listOf(OrderItem(menuItemId = 0, name = name, unitPrice = price, quantity = qty)),
            deliveryCharge = delivery, paymentMethod = pay, status = OrderStatus.PAID, driverName = driver, clerkName = "Ann")
        o.amountPaid = o.total
        db.saveOrder(o)
        return o
    }

    /**
     * Exact text match: "4" is found only as a whole node text, not inside "£4.00".
     */
    private fun shown(text: String) = ui.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun assertShown(vararg texts: String) = texts.forEach { assertTrue("\"$it\" not on screen", shown(it)) }
    /** Also runs the main looper, where App.scope's jobs (the Z push) run. */
    private fun waitFor(cond: () -> Boolean) = ui.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    /**
     * Waits until the printer holds i + 1 jobs and decodes job i as windows-1252, where the pound
     * sign is a single byte.
     */
    private fun job(i: Int) = String(printer.awaitJobs(i + 1)[i], charset("windows-1252"))
    /**
     * Money as checked on screen and on paper: m(37.75) is "£37.75".
     */
    private fun m(v: Double) = String.format(Locale.UK, "£%.2f", v)

    @Test fun dayFiguresMatchTheOrdersSavedToday() {
        // Marks the day as Z-reported, so the day's figures start from the orders saved below.
        db.markZReported()
        val orders = listOf(
            saved(OrderType.EAT_IN, PaymentMethod.CASH, "Tea", 2.0, qty = 2),
            saved(OrderType.COLLECTION, PaymentMethod.CASH, "Pizza", 10.5),
            saved(OrderType.DELIVERY, PaymentMethod.CASH, "Curry", 9.0, delivery = 3.0, driver = "Dan"),
            saved(OrderType.DELIVERY, PaymentMethod.CARD, "Curry", 9.0, delivery = 2.25, driver = "Dan"))
        db.logCashDrawerOpen("Ann"); db.logCashDrawerOpen("Ann")
        // The expected VAT is the sum of each saved order's own taxAmount, so the check holds for
        // any VAT rate.
        val vat = orders.sumOf { it.taxAmount }
        ui.setContent { ReportsScreen(onClose = {}) }
        // Worked totals: 2 × 2.00 + 10.50 + (9.00 + 3.00) + (9.00 + 2.25) = 37.75 over 4 orders.
        // Cash is 4.00 + 10.50 + 12.00 = 26.50 and card is 11.25.
        assertShown("4", m(37.75), m(vat), m(37.75 - vat), "2", "1", m(26.5), m(11.25))
        assertShown(m(4.0), m(10.5), m(12.0), "Cash drawer opened 2 times")
        // Item sales leave out delivery charges, so the two curries make "2x Curry" at 18.00. The
        // driver line splits the driver's two orders into 12.00 cash and 11.25 card.
        assertShown("2x Curry", m(18.0), "1x Pizza", "2x Tea", "Dan: 2 orders · cash £12.00 · card £11.25")
    }

    @Test fun xReportPrintsTheFiguresWithoutClosingTheDay() {
        db.markZReported()
        saved(OrderType.COLLECTION, PaymentMethod.CARD, "Kebab", 7.4)
        ui.setContent { ReportsScreen(onClose = {}) }
        ui.onNodeWithText("PRINT X REPORT").performClick()
        val t = job(0)
        // The printout pads each label with spaces up to its value, so the patterns allow one or
        // more spaces before the figure.
        assertTrue(t, t.contains("*** X REPORT ***") && Regex("Total Orders: +1\n").containsMatchIn(t) && Regex("Card: +£7.40\n").containsMatchIn(t))
        waitFor { shown("X report printed \u2014 the day isn't reset.") }
        // An X report leaves the day's order count at 1.
        assertEquals(1, db.getDailySummary(Date(), true).orders)
    }

    @Test fun closeTheDayPrintsPushesAndStartsAtZeroButNotWithoutTheZRight() {
        licensed(); linked()
        db.markZReported()
        saved(OrderType.EAT_IN, PaymentMethod.CASH, "Soup", 4.0)
        saved(OrderType.DELIVERY, PaymentMethod.CARD, "Stew", 7.0, delivery = 1.0)
        db.logCashDrawerOpen("Ann")
        // Only a staff member with canPrintZReport gets the close-the-day button; the first tap
        // asks, and CLOSE THE DAY confirms.
        App.currentStaff.value = Staff(1, "Zed", "1", canPrintZReport = true)
        ui.setContent { ReportsScreen(onClose = {}) }
        ui.onNodeWithText("Z REPORT \u2014 CLOSE THE DAY").performClick()
        ui.onNodeWithText("CLOSE THE DAY").performClick()
        val t = job(0)
        assertTrue(t, t.contains("*** Z REPORT ***") && Regex("Total Orders: +2\n").containsMatchIn(t) && Regex("Cash Drawer Opens: +1\n").containsMatchIn(t))
        // The pushed Z report is looked up in the server state under the back-office key and
        // today's date from Db.isoDate.
        fun z(): JSONObject? = server.state().getJSONObject("z_reports").optJSONObject("backoffice.example")?.optJSONObject(Db.isoDate(Date()))
        // The push runs in App.scope on the main looper, which waitFor idles on each poll.
        waitFor { z() != null && shown("Z report printed. Day totals reset.") }
        assertEquals(2, z()!!.getInt("order_count"))
        // Gross revenue is 4.00 + 7.00 + 1.00 delivery = 12.00 over 2 orders.
        assertEquals(12.0, z()!!.getDouble("gross_revenue"), 0.001)
        // After closing, the day's order count and cash drawer count read zero, and the screen
        // shows them as zero.
        assertEquals(0, db.getDailySummary(Date(), true).orders)
        assertEquals(0, db.getCashDrawerCount(Date(), true))
        assertShown("Cash drawer opened 0 times", "0", m(0.0))
        // A staff member with report access but no Z right no longer sees the close button.
        App.currentStaff.value = Staff(2, "Nia", "2", canAccessReports = true)
        ui.waitForIdle()
        ui.onNodeWithText("Z REPORT \u2014 CLOSE THE DAY").assertDoesNotExist()
    }

    @Test fun vatReportShowsEachMonthOfTheQuarterAndPrints() {
        // Noon on a 2021 day in the default time zone; Calendar months count from 0.
        fun at(month: Int, day: Int) = Calendar.getInstance().apply { set(2021, month, day, 12, 0) }.time
        saved(OrderType.EAT_IN, PaymentMethod.CASH, "Roast", 30.0, at = at(Calendar.MAY, 10))
        saved(OrderType.COLLECTION, PaymentMethod.CARD, "Pie", 45.0, at = at(Calendar.JUNE, 2))
        ui.setContent { VatReportScreen(onClose = {}) }
        // Taps "<" once for each year between now and 2021, as the screen opens on the current
        // year.
        repeat(Calendar.getInstance().get(Calendar.YEAR) - 2021) { ui.onNodeWithText("<").performClick() }
        ui.onNodeWithText("Q2").performClick()
        // Quarter figures: 30.00 in May plus 45.00 in June make 75.00 revenue, with 12.50 VAT and
        // 75.00 − 12.50 = 62.50 net.
        assertShown("April \u2013 June 2021", "April", "May", "June", "TOTAL", m(30.0), m(45.0), m(75.0), m(12.5), m(62.5))
        ui.onNodeWithText("PRINT VAT REPORT").performScrollTo().performClick()
        val t = job(0)
        assertTrue(t, t.contains("VAT REPORT - Q2 2021") && Regex("TOTAL REVENUE: +£75.00\n").containsMatchIn(t) && Regex("TOTAL VAT: +£12.50\n").containsMatchIn(t))
        waitFor { shown("VAT report printed.") }
    }

    /**
     * The first day of the previous month as "yyyy-MM". The return opens on that month, and the
     * server stores the saved return under this key.
     */
    private val monthKey = SimpleDateFormat("yyyy-MM", Locale.UK).format(Calendar.getInstance().apply { add(Calendar.MONTH, -1); set(Calendar.DAY_OF_MONTH, 1) }.time)
    private fun field(label: String) = ui.onNode(hasText(label) and hasSetTextAction())
    private fun vatSaved() = server.state().getJSONObject("vat").optJSONObject(monthKey)

    private fun openVatReturnWithAWebOrder() {
        linked()
        // One accepted card order of 120.00 dated the 5th of that month, so the return has a
        // figure to load.
        feedWebOrder("""{"created_at": "$monthKey-05 12:00:00", "status": "accepted", "total": 120.0, "payment_method": "card"}""")
        ui.setContent { VatReturnScreen(onClose = {}) }
        // "Box 1" appears once the month has loaded.
        waitFor { shown("Box 1") }
    }

    @Test fun vatReturnLoadsTheMonthAndSaveSendsTheRateAndCapitalValues() {
        openVatReturnWithAWebOrder()
        // At the default flat rate of 12.5%, 120.00 gives 15.00 due.
        assertShown(m(120.0), "1 orders", "£15.00", "£120")
        field("Flat rate %").performTextReplacement("10")
        field("Capital items VAT £").performTextReplacement("400")
        field("Capital items net £").performTextReplacement("2000")
        ui.onNodeWithText("SAVE").performClick()
        // At 10% the due figure becomes 120.00 × 0.10 = 12.00; taking off the 400.00 capital VAT
        // gives the −388.00 checked below.
        waitFor { vatSaved() != null && shown("£12.00") }
        assertEquals(10.0, vatSaved()!!.getDouble("flat_rate"), 0.001)
        assertEquals(400.0, vatSaved()!!.getDouble("capital_vat"), 0.001)
        assertEquals(2000.0, vatSaved()!!.getDouble("capital_net"), 0.001)
        assertShown("£400.00", "£-388.00", "£2,000")
        assertTrue(shown("Saved for " + SimpleDateFormat("MMMM yyyy", Locale.UK).format(SimpleDateFormat("yyyy-MM", Locale.UK).parse(monthKey)!!)))
    }

    @Test fun aNonNumberInAVatFieldIsRefused() {
        openVatReturnWithAWebOrder()
        // Text that is not a number is dropped. SAVE sends the default 12.5% rate and 0 capital
        // VAT, and the fields no longer show what was typed.
        field("Flat rate %").performTextReplacement("ten")
        field("Capital items VAT £").performTextReplacement("abc")
        ui.onNodeWithText("SAVE").performClick()
        waitFor { vatSaved() != null && !shown("abc") }
        assertEquals(12.5, vatSaved()!!.getDouble("flat_rate"), 0.001)
        assertEquals(0.0, vatSaved()!!.getDouble("capital_vat"), 0.001)
        assertTrue(!shown("ten"))
    }
}
