/*
 * Drives the real MainActivity under Robolectric on a landscape tablet screen, logging in by
 * tapping PIN digits and then finding, tapping and checking nodes by their text. Each test
 * instance starts a ServerStandIn and a StandInPrinter as fields, and the tests point the printer
 * settings at the printer's port. Settings, the current staff and App.scope are process-wide, so
 * tidy must run after each test: it stops the start-up loops, restores the settings captured at
 * construction and shuts the server and printer.
 */
package com.ralsavio.touchpos

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralsavio.touchpos.data.Category
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.MenuItem
import com.ralsavio.touchpos.data.OrderStatus
import com.ralsavio.touchpos.data.PaymentMethod
import com.ralsavio.touchpos.data.PosTable
import com.ralsavio.touchpos.data.TableStatus
import com.ralsavio.touchpos.net.LicenseService
import com.ralsavio.touchpos.net.OnlineOrdersService
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.ServerStandIn
import standin.printer.StandInPrinter

/** The till as the program joins it: the real MainActivity, Root and screens, with the stand-ins. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class RootTest {
    /**
     * Field initialisers run before the rule launches the activity, so touchpos.server already
     * holds this server's url when the app starts.
     */
    private val server = ServerStandIn.start(0).also { System.setProperty("touchpos.server", it.url) }
    private val printer = StandInPrinter()

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Captured before logIn or the eat-in test change the PIN, order types and printers; tidy
     * saves it back.
     */
    private val saved = App.settings.value

    @After fun tidy() {
        // Root's start-up loops (sync, polling) run on the process-wide App.scope: end them with the test,
        // running the main looper until their cancellation has finished (a held lock is let go).
        val scope = App.scope.coroutineContext[Job]!!
        // cancelChildren only requests cancellation, so the loop below runs the main looper in 10
        // ms steps until no child job is left, giving up after 10 seconds.
        scope.cancelChildren()
        val end = System.currentTimeMillis() + 10_000
        while (scope.children.any() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        App.saveSettings(saved)
        // The property is cleared so the next instance publishes its own server url.
        server.stop(); printer.close(); System.clearProperty("touchpos.server")
    }

    /**
     * A substring match, so any node whose text contains the text counts.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Takes the first of possibly several matches; waitForIdle lets recomposition settle before
     * the next lookup.
     */
    private fun tap(text: String) { rule.onAllNodesWithText(text).onFirst().performClick(); rule.waitForIdle() }
    /**
     * Limits the match to nodes inside a dialog, for labels such as a table's "name\nFREE" or PAY
     * CASH.
     */
    private fun tapInDialog(text: String) { rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick(); rule.waitForIdle() }
    private fun back() { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
    private fun logIn() {
        // Other tests share the database: the admin PIN and the order types this test uses are set here.
        App.saveSettings(App.settings.value.copy(adminPin = "0000", showEatIn = true, showCollection = true, showDelivery = true))
        App.currentStaff.value = null
        "0000".forEach { tap(it.toString()) }; rule.mainClock.advanceTimeBy(1_000); rule.waitForIdle()
    }
    /**
     * Home is recognised only when both labels are on screen; each other screen checked here must
     * hide at least one.
     */
    private fun atHome() = shows("EAT IN") && shows("DRAWER")

    @Test fun eachScreenIsReachedFromHomeAndLeft() {
        // A null active network makes ConnectivityManager report no connection for this test.
        shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        logIn()
        assertTrue(atHome())
        // Each pair is the button label and a text expected on the screen it opens; SETTINGS is
        // left with its CLOSE button, the others with back.
        for ((button, title) in listOf("ORDERS" to "ORDERS", "ONLINE" to "ONLINE ORDERS", "DISPATCH" to "Dispatch", "SETTINGS" to "SETTINGS")) {
            tap(button); assertTrue(title, shows(title) && !atHome())
            if (button == "SETTINGS") tap("CLOSE") else back()
            assertTrue(button, atHome())
        }
        // Inside reports, the VAT report is left with back and the VAT return with CLOSE, each
        // returning to the reports screen.
        tap("REPORTS"); assertTrue(shows("REPORTS — SINCE LAST Z REPORT"))
        tap("VAT REPORT (QUARTER)"); assertTrue(shows("VAT REPORT"))
        back(); assertTrue(shows("REPORTS — SINCE LAST Z REPORT"))
        tap("VAT RETURN (MONTH)"); assertTrue(shows("VAT RETURN"))
        tap("CLOSE"); assertTrue(shows("REPORTS — SINCE LAST Z REPORT"))
        tap("CLOSE"); assertTrue(atHome())
        // The map has no title check, only that home is gone.
        tap("MAP"); assertTrue(!atHome())
        back(); assertTrue(atHome())
    }

    @Test fun bannerNoticesAndANewWebOrderShowOverTheScreens() {
        logIn()
        assertTrue(shows("14 days left in your free trial"))
        App.notify("Kitchen printer not reachable"); rule.waitForIdle()
        tap("Kitchen printer not reachable")
        assertTrue(!shows("Kitchen printer not reachable"))
        // Bumping newOrderTick on the UI thread is expected to bring the online orders screen over
        // the current one.
        rule.runOnUiThread { OnlineOrdersService.newOrderTick.value += 1 }; rule.waitForIdle()
        assertTrue(shows("ONLINE ORDERS"))
        // An ended trial puts the licence gate over the screen and takes the banner away.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("licence", Context.MODE_PRIVATE).edit()
            .putLong("trialStart", System.currentTimeMillis() - 15 * 86_400_000L).commit()
        // The trial start is set 15 × 86,400,000 = 1,296,000,000 ms back, one day past the 14-day
        // trial.
        runBlocking { LicenseService.checkOnLaunch() }; rule.waitForIdle()
        assertTrue(shows("Your 14-day free trial has ended"))
        assertTrue(!shows("days left in your free trial"))
    }

    @Test fun fullEatInOrderFromHomeIsPaidPrintedListedAndTheStaffLogsOut() {
        // The nanoTime tag keeps category, item and table names unique in the shared database.
        val tag = System.nanoTime() % 1_000_000
        val db = Db.shared
        db.saveCategory(Category(0, "Mains$tag", "#795548", -100_000, -1))
        val cat = db.getCategories().first { it.name == "Mains$tag" }.id
        db.saveMenuItem(MenuItem(0, "Risotto$tag", 9.5, cat, "Mains$tag", "#4CAF50", true, 0))
        db.saveTable(PosTable(0, "R$tag", TableStatus.FREE, 2, 98, 98))
        // Both printers use the same StandInPrinter port and one receipt copy, so the receipt and
        // the kitchen ticket both land in printer.jobs.
        App.saveSettings(App.settings.value.copy(receiptPrinterType = "network", receiptPrinterIp = "127.0.0.1", receiptPrinterPort = printer.port,
            kitchenPrinterType = "network", kitchenPrinterIp = "127.0.0.1", kitchenPrinterPort = printer.port,
            receiptPrinterStar = false, kitchenPrinterStar = false, receiptCopies = 1))
        logIn()
        tap("EAT IN")
        tapInDialog("R$tag\nFREE")
        tap("Mains$tag")
        tap("Risotto$tag")
        tap("PAY")
        tapInDialog("PAY CASH")
        assertTrue(atHome())
        // The order is found as the highest OrderId holding the tagged item name.
        val id = db.queryInt("SELECT MAX(OrderId) FROM OrderItems WHERE Name=?", "Risotto$tag")
        val order = db.getFullOrder(id)!!
        assertEquals(OrderStatus.PAID, order.status)
        assertEquals(PaymentMethod.CASH, order.paymentMethod)
        assertEquals("R$tag", order.tableNumber)
        val end = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds for three jobs, running the main looper between checks.
        while (printer.jobs.size < 3 && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        val texts = printer.jobs.map { String(it, Charsets.ISO_8859_1) }
        assertEquals(2, texts.count { it.contains("RISOTTO$tag") })   // the receipt and the kitchen ticket
        tap("ORDERS"); assertTrue(shows("R$tag"))
        // Admin is expected to log the staff out: the PIN prompt returns and currentStaff is null.
        back(); tap("Admin")
        assertTrue(shows("Default admin PIN: 0000"))
        assertEquals(null, App.currentStaff.value)
    }
}
