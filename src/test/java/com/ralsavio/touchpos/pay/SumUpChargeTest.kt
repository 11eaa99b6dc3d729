package com.ralsavio.touchpos.pay

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralsavio.touchpos.App
import com.sumup.merchant.reader.api.SumUpCheckoutContract
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A card charge through SumUpManager and rememberSumUp, the SumUp stand-in answering not paid. */
@RunWith(AndroidJUnit4::class)
class SumUpChargeTest {
    @Test fun cardChargeNotPaidGivesTheMappedErrorAndNeverReportsPaid() {
        val payment = SumUpManager.payment(30.0, "£", "Order")
        val checkout = SumUpCheckoutContract().getSynchronousResult(App.instance, payment)!!.value
        assertEquals("Log in to SumUp first (Settings → Card reader)", SumUpManager.error(checkout))

        // Through the launchers a screen uses: not logged in, so the charge logs in first, the login
        // fails and onCharged gets its error; a screen records the card payment only on null.
        shadowOf(App.instance).grantPermissions(*SumUpManager.permissions)
        val charged = mutableListOf<String?>()
        lateinit var sumUp: SumUpLaunchers
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { sumUp = rememberSumUp(onCharged = { charged.add(it) }) }
        shadowOf(Looper.getMainLooper()).idle()
        sumUp.charge(30.0, "£", "Order")
        val end = System.currentTimeMillis() + 10_000
        while (charged.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
        assertEquals(listOf("No SumUp card reader service is available on this till (SumUp code 2)"), charged)
        assertEquals(false, SumUpManager.loggedIn.value)
    }
}
