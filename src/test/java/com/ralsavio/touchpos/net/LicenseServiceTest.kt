package com.ralsavio.touchpos.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LicenseServiceTest {
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("licence", Context.MODE_PRIVATE)

    @Test fun firstStartBeginsTheFourteenDayTrial() = runBlocking {
        LicenseService.init()
        assertEquals(LicenseStatus.TrialActive(14), LicenseService.status.value)
        assertEquals(LicenseStatus.TrialActive(14), LicenseService.checkOnLaunch())
        assertEquals("", LicenseService.validKey)
    }

    @Test fun trialStartedFifteenDaysAgoHasExpired() = runBlocking {
        prefs.edit().putLong("trialStart", System.currentTimeMillis() - 15 * 86_400_000L).commit()
        assertEquals(LicenseStatus.TrialExpired, LicenseService.checkOnLaunch())
    }
}
