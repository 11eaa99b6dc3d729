/*
 * Checks LicenseService's status across four cases: a fresh trial, an expired trial, a key the
 * server refuses, and a key stored while the server can't be reached. Trial timing is set by
 * writing trialStart straight into the "licence" shared preferences. The server address comes from
 * the touchpos.server system property, which @After clears so later tests don't keep using it.
 */
package com.ralsavio.touchpos.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import standin.ServerStandIn

@RunWith(AndroidJUnit4::class)
class LicenseServiceTest {
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("licence", Context.MODE_PRIVATE)

    @Test fun firstStartBeginsTheFourteenDayTrial() = runBlocking {
        LicenseService.init()
        assertEquals(LicenseStatus.TrialActive(14), LicenseService.status.value)
        assertEquals(LicenseStatus.TrialActive(14), LicenseService.checkOnLaunch())
        assertEquals("", LicenseService.validKey)
    }

    /**
     * 86_400_000 ms is one day. A start 15 days back is past the 14-day trial, and a start a year
     * ahead is reported as expired too.
     */
    @Test fun trialStartedFifteenDaysAgoOrInTheFutureHasExpired() = runBlocking {
        prefs.edit().putLong("trialStart", System.currentTimeMillis() - 15 * 86_400_000L).commit()
        assertEquals(LicenseStatus.TrialExpired, LicenseService.checkOnLaunch())
        prefs.edit().putLong("trialStart", System.currentTimeMillis() + 365 * 86_400_000L).commit()
        assertEquals(LicenseStatus.TrialExpired, LicenseService.checkOnLaunch())
    }

    @After fun pointBack() { System.clearProperty("touchpos.server") }

    /**
     * A refused key leaves the status Invalid with the server's message and no valid key.
     * linkRestaurant then refuses until a licence is active.
     */
    @Test fun activatingAKeyTheServerRefusesEndsInvalid() = runBlocking {
        val server = ServerStandIn.start(0)
        try {
            System.setProperty("touchpos.server", server.url)
            assertEquals("This licence key is not valid.", LicenseService.activate("abcd-1234"))
            assertEquals(LicenseStatus.Invalid("invalid", "This licence key is not valid."), LicenseService.status.value)
            assertEquals("", LicenseService.validKey)
            assertEquals("Activate your licence first.", LicenseService.linkRestaurant())
        } finally { server.stop() }
    }

    @Test fun storedKeyWithTheServerUnreachableIsNoInternet() = runBlocking {
        // Binding port 0 and closing the socket at once yields a local port nothing listens on, so
        // every connection to it is refused.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        System.setProperty("touchpos.server", "http://127.0.0.1:$closed")
        assertEquals("Can't reach the licence server. Check the internet connection and try again.", LicenseService.activate("abcd-1234"))
        // The key is kept in upper case even though activation failed. A later launch with it
        // stored reports NoInternet rather than a trial or Invalid status.
        assertEquals("ABCD-1234", LicenseService.getStoredKey())
        assertEquals(LicenseStatus.NoInternet, LicenseService.checkOnLaunch())
        assertEquals("", LicenseService.validKey)
    }
}
