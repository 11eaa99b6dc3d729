/*
 * Drives the PIN, Home and licence-gate screens under Robolectric on a landscape tablet-sized
 * screen, and checks the callbacks, database rows, printer bytes and messages they produce. Tests
 * change shared state before composing: App settings, the current staff, the `touchpos.server`
 * system property and the "licence" preferences. `tidy` restores the settings and staff, stops any
 * `ServerStandIn` and clears the property after each test. The licence tests call
 * `LicenseService.checkOnLaunch` and then assert on what the already composed `LicenseGate` shows.
 */
package com.ralsavio.touchpos.ui

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.Screen
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.OrderType
import com.ralsavio.touchpos.data.Staff
import com.ralsavio.touchpos.net.LicenseService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import standin.ServerStandIn
import standin.printer.StandInPrinter
import java.util.Date

/** PIN, Home and the licence gate, composed for real on a tablet-sized screen. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class StartScreensTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Tests write `trialStart` and `key` here before each `checkOnLaunch`, so each licence status
     * is set up through this store.
     */
    private val licence = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("licence", Context.MODE_PRIVATE)
    private var server: ServerStandIn? = null

    /**
     * Captured when the test instance is built, before any test changes the settings, so `tidy`
     * can put them back.
     */
    private val saved = App.settings.value

    /**
     * `server` is null unless a test called `useLicenceStandIn`, hence the safe call.
     */
    @After fun tidy() {
        App.saveSettings(saved)
        App.currentStaff.value = null
        server?.stop()
        System.clearProperty("touchpos.server")
    }

    /**
     * Unlike `assertExists` this never fails, so it can be polled inside `waitUntil` until
     * asynchronous text appears.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun useLicenceStandIn() {
        server = ServerStandIn.start().also { System.setProperty("touchpos.server", it.url) }
    }

    @Test fun pinLogsInTheAdminAndStaffAndRefusesAWrongPin() {
        Db.shared.saveStaff(Staff(0, "Ann", "4821"))
        val logins = mutableListOf<String>()
        // The login callback gets null for the admin PIN, which is recorded as "admin".
        compose.setContent { PinScreen { logins += it?.name ?: "admin" } }
        fun type(pin: String) {
            // Four backspaces clear any digits left from the previous attempt, so each PIN starts
            // empty.
            repeat(4) { compose.onNodeWithText("⌫").performClick() }
            pin.forEach { compose.onNodeWithText(it.toString()).performClick() }
            compose.waitForIdle()
        }
        type("0000")
        type("4821")
        assertEquals(listOf("admin", "Ann"), logins)
        // "9999" matches neither the admin nor Ann, so the login list stays at two entries.
        type("9999")
        assertEquals(listOf("admin", "Ann"), logins)
        compose.onNodeWithText("Incorrect PIN").assertExists()
    }

    @Test fun homeShowsTheEnabledOrderTypesAndTheStaffsButtons() {
        // Eat-in is turned off, so its button must be absent while the other two order types show.
        App.saveSettings(App.settings.value.copy(showEatIn = false, showCollection = true, showDelivery = true))
        // Bo has report access but no settings access, so REPORTS shows and SETTINGS does not.
        App.currentStaff.value = Staff(7, "Bo", "1357", canAccessReports = true)
        val started = mutableListOf<OrderType>()
        val opened = mutableListOf<Screen>()
        compose.setContent { HomeScreen(onStart = { started += it }, onOpen = { opened += it }, onLogout = {}) }
        compose.onNodeWithText("EAT IN").assertDoesNotExist()
        compose.onNodeWithText("SETTINGS").assertDoesNotExist()
        compose.onNodeWithText("COLLECTION").performClick()
        compose.onNodeWithText("DELIVERY").performClick()
        compose.onNodeWithText("REPORTS").performClick()
        compose.onNodeWithText("ORDERS").performClick()
        assertEquals(listOf(OrderType.COLLECTION, OrderType.DELIVERY), started)
        assertEquals(listOf(Screen.REPORTS, Screen.ORDERS), opened)
    }

    @Test fun drawerSendsThePulseToTheReceiptPrinterAndLogsIt() {
        StandInPrinter().use { printer ->
            App.saveSettings(App.settings.value.copy(receiptPrinterType = "network", receiptPrinterStar = false,
                receiptPrinterIp = "127.0.0.1", receiptPrinterPort = printer.port))
            App.currentStaff.value = Staff(8, "Cy", "2468")
            // `Db.shared` keeps rows across tests, so the check compares against this count
            // instead of an absolute number.
            val before = Db.shared.getCashDrawerEvents(Date(), false).size
            compose.setContent { HomeScreen(onStart = {}, onOpen = {}, onLogout = {}) }
            compose.onNodeWithText("DRAWER").performClick()
            compose.waitUntil(5000) { printer.jobs.isNotEmpty() }
            // The job must equal exactly these seven bytes, with nothing extra sent on the
            // connection.
            val pulse = byteArrayOf(0x1B, 0x40, 0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())
            assertTrue(printer.awaitJobs(1).single().contentEquals(pulse))
            val events = Db.shared.getCashDrawerEvents(Date(), false)
            assertEquals(before + 1, events.size)
            // Each event pairs a staff name with other data, and the newest one must name the
            // logged-in staff.
            assertEquals("Cy", events.last().first)
        }
    }

    @Test fun licenceGateShowsEachStatus() {
        // 15 × 86,400,000 ms puts the trial start 15 days back, one day past the 14-day trial.
        licence.edit().clear().putLong("trialStart", System.currentTimeMillis() - 15 * 86_400_000L).commit()
        runBlocking { LicenseService.checkOnLaunch() }
        compose.setContent { LicenseGate() }
        compose.onNodeWithText("Your 14-day free trial has ended", substring = true).assertExists()
        compose.onNodeWithText("TRY AGAIN").assertDoesNotExist()

        // A stored key with the licence server out of reach, then back.
        licence.edit().putString("key", "TP-0001").commit()
        // Binding port 0 and closing the socket at once yields a free port with no listener, so
        // connections to it fail.
        System.setProperty("touchpos.server", "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort })
        runBlocking { LicenseService.checkOnLaunch() }
        // The gate composed earlier updates after `checkOnLaunch` without being composed again.
        compose.onNodeWithText("Can't reach Contoso", substring = true).assertExists()
        useLicenceStandIn()
        compose.onNodeWithText("TRY AGAIN").performClick()
        compose.waitUntil(5000) { shown("This licence key is not valid.") }
        compose.onNodeWithText("TRY AGAIN").assertDoesNotExist()

        // Clearing removes both the key and the trial start, which leads to the key-entry prompt.
        licence.edit().clear().commit()
        runBlocking { LicenseService.checkOnLaunch() }
        compose.onNodeWithText("Enter your TouchPOS licence key.").assertExists()
    }

    @Test fun activateShowsTheLicenceServersRefusal() {
        licence.edit().clear().putLong("trialStart", System.currentTimeMillis() - 15 * 86_400_000L).commit()
        runBlocking { LicenseService.checkOnLaunch() }
        useLicenceStandIn()
        compose.setContent { LicenseGate() }
        compose.onNode(hasSetTextAction()).performTextInput("tp-1234-5678")
        compose.onNodeWithText("ACTIVATE").performClick()
        compose.waitUntil(5000) { shown("This licence key is not valid.") }
        // After the refusal the button is enabled again, so the user can retry.
        compose.onNodeWithText("ACTIVATE").assertIsEnabled()
    }
}
