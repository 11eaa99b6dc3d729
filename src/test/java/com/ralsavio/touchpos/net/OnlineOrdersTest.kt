/*
 * Checks OnlineOrdersService's polling of web orders and WebZoneService's delivery zones against a
 * linked site. Each fetch reads the server's web orders into the orders flow and raises
 * newOrderTick when a new order appears. With auto-accept on, the same fetch also confirms the
 * order on the site, saves it as a till order and prints it. Status changes go to the site through
 * updateStatus, whose null return means it succeeded.
 */
package com.ralsavio.touchpos.net

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralsavio.touchpos.App
import com.starmicronics.stario10.StarPrinter
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** The restaurant site's web orders (poll, auto-accept, status changes) and its delivery zones. */
@RunWith(AndroidJUnit4::class)
class OnlineOrdersTest : StandInTest() {

    /**
     * single fails the test if the order is missing from the list or listed twice.
     */
    private fun listed(id: Int) = OnlineOrdersService.orders.value.single { it.id == id }

    @Test fun aNewWebOrderRaisesTheTickOnce() {
        linked()
        val id = feedWebOrder("""{"customer_name":"Tick Tess","items":[{"name":"Pad Thai","quantity":1,"unit_price":9.0}]}""")
        val tick = OnlineOrdersService.newOrderTick.value
        run { OnlineOrdersService.fetch() }
        // One new order raises the tick by exactly one. A second fetch of the same order leaves
        // the tick unchanged.
        assertEquals(tick + 1, OnlineOrdersService.newOrderTick.value)
        assertEquals("pending", listed(id).status)
        run { OnlineOrdersService.fetch() }
        assertEquals(tick + 1, OnlineOrdersService.newOrderTick.value)
    }

    @Test fun autoAcceptConfirmsSavesAndPrintsTheOrder() {
        linked(autoAccept = true)
        App.saveSettings(App.settings.value.copy(printOnlineOrders = true, receiptPrinterIp = "star-receipt",
            receiptPrinterStar = true, kitchenPrinterIp = "star-kitchen", kitchenPrinterStar = true))
        // Cleared so the non-null check below can only be met by a document printed during this
        // fetch.
        StarPrinter.lastDocument = null
        val id = feedWebOrder("""{"customer_name":"Auto Al","service_type":"collection","payment_method":"card",
            "items":[{"name":"Ramen","quantity":2,"unit_price":8.0}]}""")
        run { OnlineOrdersService.fetch() }
        assertEquals("confirmed", webOrder(id).getString("status"))
        // The site holds "confirmed" while the local list shows "accepted".
        assertEquals("accepted", listed(id).status)
        val saved = db.getOrdersByDate(Date()).single { it.customerName == "Auto Al" }
        // The order is saved under clerk "Online" with a total of 2 × 8.0 = 16.0, and is not
        // queued for restaurant sync.
        assertEquals("Online", saved.clerkName)
        assertEquals(16.0, saved.total, 0.001)
        assertNotNull(StarPrinter.lastDocument)
        assertFalse(db.getPendingRestaurantSyncOrders().any { it.id == saved.id })
    }

    @Test fun anAutoAcceptTheSiteRefusesAlertsAndStaysPending() {
        linked(autoAccept = true)
        val id = feedWebOrder("""{"customer_name":"Refused Rae","items":[{"name":"Laksa","quantity":1,"unit_price":9.0}]}""")
        server.webOrders[-id] = server.webOrders.remove(id)!!   // listed, but the site finds no order to confirm
        val tick = OnlineOrdersService.newOrderTick.value
        run { OnlineOrdersService.fetch() }
        // Even when confirming fails, the tick is raised, the order stays pending, and nothing is
        // saved locally.
        assertEquals(tick + 1, OnlineOrdersService.newOrderTick.value)
        assertEquals("pending", listed(id).status)
        assertFalse(db.getOrdersByDate(Date()).any { it.customerName == "Refused Rae" })
    }

    @Test fun aStatusChangeSticksOnTheSite() {
        linked()
        val id = feedWebOrder("""{"customer_name":"Step Stan","status":"confirmed","items":[{"name":"Udon","quantity":1,"unit_price":7.0}]}""")
        run { OnlineOrdersService.fetch() }
        assertNull(run { OnlineOrdersService.updateStatus(listed(id), "preparing") })
        assertEquals("preparing", webOrder(id).getString("status"))
        assertEquals("preparing", listed(id).status)
        assertNull(run { OnlineOrdersService.updateStatus(listed(id), "rejected") })
        // A local "rejected" is written to the site as "cancelled".
        assertEquals("cancelled", webOrder(id).getString("status"))
        assertEquals("rejected", listed(id).status)
    }

    @Test fun deliveryZonesRefreshAndMatchAnAddress() {
        linked()
        // Zones with enabled true or "1" are kept and the one with false is dropped. Postcodes are
        // a comma-separated list, and an integer fee is read as a Double.
        server.feed("zones", """[{"name":"Riverside","fee":3.5,"postcodes":"AB1, AB2","enabled":true},
            {"name":"Hilltop","fee":5,"postcodes":"AB12","enabled":"1"},{"name":"Closed","fee":9,"postcodes":"ZZ9","enabled":false}]""")
        run { WebZoneService.refresh(true) }
        assertEquals(listOf("Riverside", "Hilltop"), WebZoneService.zones.value.map { it.name })
        // AB12 3CD matches Hilltop's AB12 at 5.0, so Riverside's AB1 does not claim it even though
        // Riverside comes first. ZZ9 belongs only to the disabled zone, so that address gets no
        // match.
        assertEquals(5.0, WebZoneService.match("4 Hill Rd, AB12 3CD")!!.fee, 0.001)
        assertEquals(3.5, WebZoneService.match("1 Quay, AB1 9XY")!!.fee, 0.001)
        assertNull(WebZoneService.match("1 Far Rd, ZZ9 1AA"))
    }
}
