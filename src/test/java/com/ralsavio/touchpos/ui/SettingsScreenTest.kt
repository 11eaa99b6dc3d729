/*
 * Tests each Settings tab by opening the real SettingsScreen on it, typing and tapping as a user
 * would, and reading back Db, App.settings, the server state or the printer jobs. The class keeps
 * its own state. It captures App.settings and the licence state when built, and restore puts them
 * back after every test. Restore also stops the server and printer, clears the server property and
 * the stored licence key, and resets the SumUp login and update status. Names carry the tag suffix
 * so the rows a test adds stand apart in the database. show reopens the screen on a tab, and until
 * pumps the main looper while coroutines finish.
 */
package com.ralsavio.touchpos.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Category
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.Driver
import com.ralsavio.touchpos.data.Order
import com.ralsavio.touchpos.data.OrderItem
import com.ralsavio.touchpos.data.OrderStatus
import com.ralsavio.touchpos.data.OrderType
import com.ralsavio.touchpos.data.PaymentMethod
import com.ralsavio.touchpos.data.TableStatus
import com.ralsavio.touchpos.net.LicenseService
import com.ralsavio.touchpos.net.LicenseStatus
import com.ralsavio.touchpos.update.UpdateState
import com.ralsavio.touchpos.update.UpdateStatus
import com.sumup.merchant.reader.api.SumUpAPI
import kotlinx.coroutines.flow.MutableStateFlow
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
import java.io.File
import java.util.Base64

/** Settings' jobs, each through the real SettingsScreen, Db, App.settings and the stand-ins. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h1600dp")
class SettingsScreenTest {
    /**
     * Runs on a real ComponentActivity, whose content resolver and started activities the backup
     * test drives.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val db get() = Db.shared
    /**
     * A number of up to six digits from the clock; names built from it keep this test's rows apart
     * from any already in the database.
     */
    private val tag = (System.nanoTime() % 1_000_000).toString()
    /**
     * Captured before the test changes anything; restore saves it back.
     */
    private val saved = App.settings.value
    private var server: ServerStandIn? = null
    private var printer: StandInPrinter? = null

    /**
     * LicenseService's private static state flow, reached by reflection so tests can set the
     * licence status directly.
     */
    @Suppress("UNCHECKED_CAST")
    private val licence = LicenseService::class.java.getDeclaredField("state").apply { isAccessible = true }
        .get(null) as MutableStateFlow<LicenseStatus>
    private val licenceBefore = licence.value
    /**
     * The "licence" preferences, where serverWithLicence writes a key and restore removes it.
     */
    private val prefs = App.instance.getSharedPreferences("licence", Context.MODE_PRIVATE)

    @After fun restore() {
        App.saveSettings(saved)
        server?.stop(); printer?.close(); System.clearProperty("touchpos.server")
        licence.value = licenceBefore; prefs.edit().remove("key").commit()
        SumUpAPI.loggedIn = false
        UpdateStatus.state.value = UpdateState.None
    }

    /**
     * Counts the calls to show; because key reads it, each later call rebuilds SettingsScreen.
     */
    private val opened = mutableStateOf(0)

    /** Opens a fresh SettingsScreen on [tab], as leaving and coming back does. */
    private fun show(tab: String) {
        SettingsPlace.tab = tab
        // Only the first call sets content. Later calls only raise the count, and
        // key(opened.value) then recreates the screen, so it reads SettingsPlace.tab again and
        // starts with fresh remembered state.
        if (opened.value++ == 0) rule.setContent { key(opened.value) { SettingsScreen(onClose = {}) } }
        rule.waitForIdle()
    }

    /**
     * Scrolls the node into view when it sits in a scrollable parent; the error for any other node
     * is ignored.
     */
    private fun scrolled(n: SemanticsNodeInteraction) = n.also { runCatching { it.performScrollTo() } }
    /**
     * Taps the first node with that exact text, since some labels appear more than once.
     */
    private fun tap(text: String) { scrolled(rule.onAllNodesWithText(text).onFirst()).performClick(); rule.waitForIdle() }
    private fun tapInDialog(text: String) {
        scrolled(rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))).performClick(); rule.waitForIdle()
    }
    private fun type(label: String, text: String, substring: Boolean = false) {
        scrolled(rule.onAllNodes(hasSetTextAction() and hasText(label, substring)).onFirst()).performTextReplacement(text); rule.waitForIdle()
    }
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Runs the main looper (App.scope, screen coroutines) until [cond] holds. */
    private fun until(cond: () -> Boolean) {
        // A 15-second wall-clock deadline; on timeout the error lists every text on screen.
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) {
                "timed out; shown: " + rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
                    .flatMap { n -> n.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }.map { it.text } }
            }
            // Each round runs the main looper, moves the compose clock 100 ms on and sleeps 20 ms
            // so background work can finish.
            shadowOf(Looper.getMainLooper()).idle(); rule.mainClock.advanceTimeBy(100); rule.waitForIdle(); Thread.sleep(20)
        }
    }

    /** The server stand-in with a valid licence set from test code only. */
    private fun serverWithLicence(): ServerStandIn = ServerStandIn.start(0).also {
        // Kept so restore can stop it; the touchpos.server property points the app at its url.
        server = it
        System.setProperty("touchpos.server", it.url)
        // The key and the Valid status are set only on the device side, and nothing is activated
        // through the server.
        prefs.edit().putString("key", "TEST-$tag").commit()
        licence.value = LicenseStatus.Valid("active", 300, null)
    }

    @Test fun generalAndDeliverySettingsSavedAndReadBack() {
        show("General")
        type("Restaurant name", "Bistro $tag")
        type("Currency symbol", "€")
        type("VAT rate %", "12.5")
        tap("Prices include VAT")
        rule.onNode(hasText("Delivery") and hasText("Show on the home screen")).performClick()
        type("Footer", "Bye $tag")
        type("Copies (1 to 5)", "2")
        type("Admin PIN (4 digits)", "123")          // not 4 digits: SAVE refuses
        tap("SAVE")
        // A refused SAVE writes nothing, so the name typed before it is not stored either.
        assertEquals(saved.restaurantName, db.getSettings().restaurantName)
        type("Admin PIN (4 digits)", "4321")
        tap("SAVE")
        val s = db.getSettings()
        // The VAT rate is typed as a percent and stored as a fraction: 12.5 becomes 0.125.
        assertEquals("Bistro $tag", s.restaurantName); assertEquals("€", s.currency); assertEquals(0.125, s.taxRate, 1e-9)
        // Tapping Prices include VAT flips the saved value, and the Delivery home-screen toggle
        // ends off.
        assertEquals(!saved.vatInclusive, s.vatInclusive); assertFalse(s.showDelivery)
        assertEquals("Bye $tag", s.receiptFooter); assertEquals(2, s.receiptCopies); assertEquals("4321", s.adminPin)
        // The saved settings are also published to App.settings.
        assertEquals(s, App.settings.value)
        type("Admin PIN (4 digits)", "12")                // not 4 digits: another tab's SAVE keeps the stored PIN
        tap("Delivery")
        tap("SAVE")
        assertEquals("4321", db.getSettings().adminPin)

        // Reopened on Delivery; the money labels carry the currency symbol saved above.
        show("Delivery")
        type("Delivery charge (€)", "3.25")
        type("Minimum order (€)", "12")
        type("Free delivery from (€, 0 = never)", "40")
        tap("Price by postcode area")
        tap("SAVE")
        val d = db.getSettings()
        assertEquals(3.25, d.deliveryCharge, 1e-9); assertEquals(12.0, d.minimumOrder, 1e-9)
        assertEquals(40.0, d.freeDeliveryThreshold, 1e-9); assertEquals(!saved.useAreaPricing, d.useAreaPricing)
    }

    @Test fun printersSetUpAndTestPrintReachesThePrinter() {
        val p = StandInPrinter().also { printer = it }
        show("Printers")
        // The spaces around the IP are trimmed on save.
        type("IP address", " 127.0.0.1 ")
        type("Port", "abc")                                  // not a number: the port is kept
        tap("SAVE")
        assertEquals(saved.receiptPrinterPort, db.getSettings().receiptPrinterPort)
        type("Port", "${p.port}")
        rule.onAllNodesWithText("Bluetooth")[1].performClick(); rule.waitForIdle()   // the kitchen printer's type
        tap("58mm")
        tap("SAVE")
        var s = db.getSettings()
        assertEquals("127.0.0.1", s.receiptPrinterIp); assertEquals(p.port, s.receiptPrinterPort)
        // The 58mm choice is stored as a paperWidth of 58.
        assertEquals("bluetooth", s.kitchenPrinterType); assertEquals(58, s.paperWidth)
        // Ticking Star and saving stores receiptPrinterStar. The second tap unticks it only in the
        // draft, and TEST PRINT then saves that draft.
        tap("Star printer (TSP100 / TSP650)")
        tap("SAVE")
        assertTrue(db.getSettings().receiptPrinterStar)
        tap("Star printer (TSP100 / TSP650)")                // back to ESC/POS for the stand-in
        tap("TEST PRINT")
        until { shows("Test sent to the Receipt printer.") }
        s = db.getSettings()
        assertFalse(s.receiptPrinterStar)                    // TEST saved the draft first
        val job = String(p.awaitJobs(1).single(), Charsets.ISO_8859_1)
        // The test page names the printer and the restaurant.
        assertTrue(job, job.contains("RECEIPT PRINTER") && job.contains(s.restaurantName))
    }

    @Test fun cardReaderLogInLogOutAndReaderPage() {
        shadowOf(App.instance).grantPermissions(*com.ralsavio.touchpos.pay.SumUpManager.permissions)
        show("Card reader")
        // The key is trimmed on save; the label is matched by part of its text.
        type("Affiliate key", " key-$tag ", substring = true)
        tap("SAVE")
        assertEquals("key-$tag", App.settings.value.sumupAffiliateKey)
        tap("LOG IN TO SUMUP")
        // Logging in ends with the message that no card reader service is available, and the
        // status stays Not logged in.
        until { shows("No SumUp card reader service is available on this till") }
        assertTrue(shows("Not logged in"))
        SumUpAPI.loggedIn = true                             // as if SumUp's login had gone through
        until { shows("Logged in to SumUp") }
        tap("CARD READER SETTINGS")                          // the reader page answers; the session stays
        until { shows("CARD READER SETTINGS") }
        tap("LOG OUT")
        // LOG OUT clears the login flag and brings the log-in button back.
        until { shows("Logged out of SumUp.") && shows("LOG IN TO SUMUP") }
        assertFalse(SumUpAPI.loggedIn)
    }

    @Test fun staffAddedGivenPermissionsAndDeleted() {
        show("Staff")
        tap("+ ADD STAFF")
        type("Name", "Sam$tag")
        type("PIN (4 digits)", "7531")
        // Only Reports is ticked in the add dialog, so Z report stays off.
        tapInDialog("Reports")
        tapInDialog("SAVE")
        var sam = db.getStaff().single { it.name == "Sam$tag" }
        assertEquals("7531", sam.pin); assertTrue(sam.canAccessReports); assertFalse(sam.canPrintZReport)
        // Tapping the staff row opens the edit dialog with the saved rights, where Z report and
        // Discounts are added.
        tap("Sam$tag")
        tapInDialog("Z report"); tapInDialog("Discounts")
        tapInDialog("SAVE")
        sam = db.getStaff().single { it.name == "Sam$tag" }
        assertTrue(sam.canPrintZReport && sam.canApplyDiscount && sam.canAccessReports)
        tap("Sam$tag")
        // DELETE in this dialog removes the staff member with no second confirmation.
        tapInDialog("DELETE")
        assertTrue(db.getStaff().none { it.name == "Sam$tag" })
        assertFalse(shows("Sam$tag"))
    }

    @Test fun tablesAddedMovedFreedAndDeleted() {
        show("Tables")
        type("New table name", "T$tag")
        tap("ADD")
        val t = db.getTables().single { it.name == "T$tag" }
        // Marks the table occupied directly in the database, then reopens the tab so the screen
        // reloads it.
        db.updateTableStatus(t.id, TableStatus.OCCUPIED)     // an order sits at it
        show("Tables")
        tap("T$tag")
        type("Row", "7"); type("Column", "3")
        // MARK AS FREE and the new grid place, row 7 and column 3, are all stored by SAVE.
        tapInDialog("MARK AS FREE")
        tapInDialog("SAVE")
        val moved = db.getTables().single { it.id == t.id }
        assertEquals(7, moved.gridRow); assertEquals(3, moved.gridColumn); assertEquals(TableStatus.FREE, moved.status)
        tap("T$tag")
        tapInDialog("DELETE")
        // A second dialog asks again, and its Delete removes the table.
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick(); rule.waitForIdle()
        assertTrue(db.getTables().none { it.id == t.id })
    }

    @Test fun deliveryAreasAndDriversAddedAndRemoved() {
        show("Delivery")
        // "abc" is not a number, so ADD AREA stores nothing.
        type("Area name", "Area$tag"); type("Postcode starts with", "zz$tag"); type("Charge", "abc")
        tap("ADD AREA")                                      // not a number: refused
        assertTrue(db.getDeliveryAreas().none { it.name == "Area$tag" })
        type("Charge", "4.5")
        tap("ADD AREA")
        val area = db.getDeliveryAreas().single { it.name == "Area$tag" }
        // The postcode prefix is stored upper-cased, so "zz" becomes "ZZ".
        assertEquals("ZZ$tag", area.postcodePrefix); assertEquals(4.5, area.charge, 1e-9)
        // Picks the REMOVE button at the area's position in getDeliveryAreas, which relies on the
        // screen listing areas in that order.
        rule.onAllNodesWithText("REMOVE")[db.getDeliveryAreas().indexOf(area)].performClick(); rule.waitForIdle()
        assertTrue(db.getDeliveryAreas().none { it.id == area.id })

        show("Drivers")
        type("Name", "Dan$tag"); type("Phone", "0700 $tag")
        tap("ADD DRIVER")
        val dan: Driver = db.getDrivers().single { it.name == "Dan$tag" }
        assertEquals("0700 $tag", dan.phone)
        // The driver row shows the phone in brackets after two spaces.
        assertTrue(shows("Dan$tag  (0700 $tag)"))
        rule.onAllNodesWithText("REMOVE")[db.getDrivers().indexOf(dan)].performClick(); rule.waitForIdle()
        assertTrue(db.getDrivers().none { it.id == dan.id })
    }

    @Test fun menuEditorCategoryDishAndOptionSetReachTheOrderGrid() {
        show("Menu")
        // menuVersion is read before a save, and a higher value after it shows the save announced
        // a menu change.
        val v0 = App.menuVersion.value
        tap("CATEGORIES")
        tap("+ ADD CATEGORY")
        type("Name", "Cat$tag")
        tapInDialog("SAVE")
        val cat = db.getCategories().single { it.name == "Cat$tag" }
        assertTrue(App.menuVersion.value > v0)

        tap("OPTION SETS")
        tap("+ ADD OPTION SET")
        type("Name", "Sauce$tag")
        // A comma decimal is accepted, so "0,50" is stored as 0.5.
        type("Option", "Mayo"); type("Extra (${saved.currency})", "0,50")
        tapInDialog("ADD OPTION")
        tapInDialog("SAVE")
        val set = db.getOptionSets().single { it.name == "Sauce$tag" }
        assertEquals(listOf("Mayo" to 0.5), set.items.map { it.name to it.extraCharge })

        tap("DISHES")
        tap("+ ADD DISH")
        // "4,50" becomes a price of 4.5.
        type("Name", "Dish$tag"); type("Price (${saved.currency})", "4,50")
        tapInDialog("Cat$tag")
        // Zero rated is stored as vatMode "zero"; Track stock with 12 in stock sets trackStock and
        // stockQty.
        tapInDialog("Zero rated")
        tapInDialog("Track stock")
        type("In stock", "12")
        // The option set's button shows its option count in brackets, "(1)" for the one option.
        tapInDialog("Sauce$tag  (1)")
        val v1 = App.menuVersion.value
        tapInDialog("SAVE")
        assertTrue(App.menuVersion.value > v1)
        // What the order screen's grid reads for the category, and the options a tap offers.
        val dish = db.getMenuItems(cat.id).single()
        assertEquals("Dish$tag", dish.name); assertEquals(4.5, dish.price, 1e-9)
        assertEquals("zero", dish.vatMode); assertTrue(dish.trackStock); assertEquals(12, dish.stockQty)
        // The dish's options come from the option set picked for it.
        assertEquals(listOf("Mayo"), db.getItemOptions(dish.id).map { it.name })

        tap("Dish$tag")
        tapInDialog("DELETE")
        // Deleting asks again in a second dialog; index 1 picks that dialog's DELETE over the edit
        // dialog's.
        rule.onAllNodes(hasText("DELETE") and hasAnyAncestor(isDialog()))[1].performClick(); rule.waitForIdle()
        assertTrue(db.getMenuItems(cat.id).isEmpty())
        tap("OPTION SETS")
        tap("Sauce$tag  (1)")
        tapInDialog("DELETE")
        rule.onAllNodes(hasText("DELETE") and hasAnyAncestor(isDialog()))[1].performClick(); rule.waitForIdle()
        assertTrue(db.getOptionSets().none { it.id == set.id })
        tap("CATEGORIES")
        tap("Cat$tag")
        tapInDialog("DELETE")
        rule.onAllNodes(hasText("DELETE") and hasAnyAncestor(isDialog()))[1].performClick(); rule.waitForIdle()
        assertTrue(db.getCategories().none { it.id == cat.id })
    }

    @Test fun syncMenuAndSendWaitingOrdersReachTheServer() {
        val s = serverWithLicence()
        // A category and a PAID order written straight to the database, for the menu sync and the
        // order push to carry.
        db.saveCategory(Category(0, "Synced$tag", "#795548", 0))
        val o = Order(createdAt = java.util.Date(), orderType = OrderType.COLLECTION, tableNumber = "",
            items = listOf(OrderItem(menuItemId = 0, name = "Tea$tag", unitPrice = 2.0, quantity = 1)),
            paymentMethod = PaymentMethod.CASH, status = OrderStatus.PAID, amountPaid = 2.0, clerkName = "Ann")
        db.saveOrder(o)
        show("Menu")
        // After SYNC MENU NOW the server's menu holds the new category's name.
        tap("SYNC MENU NOW")
        until { shows("Menu synced with your TouchPOS Back Office.") }
        assertTrue(s.state().getJSONObject("menu").toString().contains("Synced$tag"))

        show("RalsaVio")
        // Sending the waiting orders posts this order with pos_order_id equal to its local id.
        tap("SEND WAITING ORDERS NOW")
        until { shows("Synced ") }
        val posted = s.state().getJSONArray("orders")
        assertTrue((0 until posted.length()).any { posted.getJSONObject(it).optString("pos_order_id") == "${o.id}" })
    }

    /**
     * Although the local licence state reads Valid, CHECK LINK AGAIN shows the server's answer
     * that this till is not licensed.
     */
    @Test fun checkLinkAgainShowsTheLicenceServersRefusal() {
        serverWithLicence()
        show("RalsaVio")
        tap("CHECK LINK AGAIN")
        until { shows("This till is not licensed, so it can't be linked to a restaurant.") }
    }

    @Test fun backupSavedToAFileAndRestoredFromIt() {
        // The file the user picks: a document whose bytes the content resolver hands over.
        val file = File(App.instance.cacheDir, "backup-$tag.zip")
        val doc = Uri.parse("content://documents/backup-$tag.zip")
        val activity = rule.activity
        val resolver = shadowOf(activity.contentResolver)
        // Writes to and reads from the document uri go to the cache file, so the backup made
        // through the picker can be restored from it.
        resolver.registerOutputStreamSupplier(doc) { file.outputStream() }
        resolver.registerInputStreamSupplier(doc) { file.inputStream() }
        // As on a till, the open database lives in this app's own data folder (Robolectric gives
        // each test a new one while Db stays a process singleton): a fresh Db here, the old one back after.
        val inst = Db::class.java.getDeclaredField("inst").apply { isAccessible = true }
        val before = inst.get(null)
        // Clearing inst and calling Db.get opens a new database for this activity; finally closes
        // it and puts the old instance back.
        inst.set(null, null); Db.get(activity)
        try { backupAndRestore(activity, file, doc) } finally { Db.shared.close(); inst.set(null, before) }
    }

    private fun backupAndRestore(activity: ComponentActivity, file: File, doc: Uri) {
        db.saveDriver(Driver(0, "Kept$tag", ""))
        show("General")
        // SAVE BACKUP opens a document picker, which answer completes with the uri.
        tap("SAVE BACKUP")
        answer(activity, doc)
        until { shows("Backup saved.") }
        assertTrue(file.length() > 0)

        // The driver is deleted after the backup, so only the restore can bring it back.
        db.deleteDriver(db.getDrivers().single { it.name == "Kept$tag" }.id)
        tap("RESTORE BACKUP")
        answer(activity, doc)
        // Backup.restart ends the process; a security manager turns that into an exception here.
        val exit = SecurityException("exit")
        // checkPermission allows everything else, so only the exit is stopped.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission?) {}
            override fun checkExit(status: Int) { throw exit }
        })
        try {
            // The exit may reach the test wrapped in other exceptions, so the cause chain is
            // walked to find it by identity.
            val thrown = runCatching { tapInDialog("RESTORE") }.exceptionOrNull()
            var cause = thrown
            while (cause != null && cause !== exit) cause = cause.cause
            assertTrue("restart expected, got $thrown", cause === exit)
        } finally { System.setSecurityManager(null) }
        // Before exiting, the restore starts an activity whose intent must carry
        // FLAG_ACTIVITY_CLEAR_TASK.
        val relaunch = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertTrue(db.getDrivers().any { it.name == "Kept$tag" })       // the restored database
    }

    /** Answers the document picker the screen opened with [uri]. */
    private fun answer(activity: Activity, uri: Uri) {
        // Takes the picker request the screen started and returns RESULT_OK with the chosen uri as
        // its data.
        val req = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    @Test fun appVersionRowChecksTheUpdateServer() {
        val s = ServerStandIn.start(0).also { server = it }
        System.setProperty("touchpos.server", s.url)
        show("General")
        tap("CHECK FOR UPDATES")
        until { shows("Couldn't check for updates") }                  // nothing published yet
        // Feeds an update with versionName 1.44 and notes; the next check offers "UPDATE TO 1.44"
        // and shows the notes.
        s.feed("update", JSONObject().put("versionCode", 45).put("versionName", "1.44").put("notes", "Faster $tag")
            .put("apk_base64", Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3))))
        tap("CHECK FOR UPDATES")
        until { shows("UPDATE TO 1.44") && shows("Faster $tag") }
    }
}
