/*
 * Drives DispatchService, DriverLocations and VatReturnApi against a server that each test fills
 * through server.feed before calling the code under test. Each test then checks what the call
 * returns or what the server now holds. The @Before links the site and registers driver 7, so
 * every test can assign to that id. Web orders go in through feedWebOrder and till orders through
 * paidOrder, and suspend calls are run blocking through run.
 */
package com.ralsavio.touchpos.net

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralsavio.touchpos.data.OrderType
import com.ralsavio.touchpos.data.PaymentMethod
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The restaurant site's dispatch board, delivery status sync-back, driver map and VAT return. */
@RunWith(AndroidJUnit4::class)
class DispatchAndVatTest : StandInTest() {

    @Before fun site() {
        linked()
        server.feed("drivers", """[{"id":7,"name":"Dev Driver","phone":"07700900007"}]""")
    }

    /**
     * The !! turns a fetch that returns null into a test failure instead of a null board.
     */
    private fun board() = run { DispatchService.fetchOverview() }!!
    private fun delivery(name: String) =
        feedWebOrder("""{"customer_name":"$name","status":"confirmed","delivery_address":"2 Quay St","payment_method":"cash","total":12.0}""")

    /**
     * An order sits in the pool while unassigned. It moves to active under the driver's name on
     * assign, goes back to the pool on unassign, and after markDelivered leaves active for
     * delivered.
     */
    @Test fun assignUnassignAndDeliveredMoveAWebOrderAcrossTheBoard() {
        val id = delivery("Board Bea")
        assertEquals(listOf(id), board().pool.map { it.id })
        assertTrue(run { DispatchService.assign(id, 7) })
        board().let { assertTrue(it.pool.isEmpty()); assertEquals("Dev Driver", it.active.single().driverName) }
        assertTrue(run { DispatchService.unassign(id) })
        assertEquals(listOf(id), board().pool.map { it.id })
        assertTrue(run { DispatchService.assign(id, 7) })
        // markDelivered is keyed by the delivery's doId taken from the active entry, not by the
        // web order id.
        assertTrue(run { DispatchService.markDelivered(board().active.single().doId) })
        board().let {
            assertTrue(it.active.isEmpty())
            assertEquals(id, it.delivered.single().orderId)
            // completedAt is a two-digit hour and minute, not a full date.
            assertTrue(Regex("\\d\\d:\\d\\d").matches(it.delivered.single().completedAt))
        }
    }

    /**
     * The till order starts unpaid (NONE) and is synced first. The delivery record fed afterwards
     * is matched to it by pos_order_id and the posTime of its createdAt. syncDeliveryStatus then
     * copies the driver, the card payment and the amount back into the local order.
     */
    @Test fun deliveryStatusFlowsBackToTheTillOrder() {
        val o = paidOrder("Kebab", 14.5, pay = PaymentMethod.NONE, type = OrderType.DELIVERY)
        run { SyncService.syncNow() }
        server.feed("pos_delivery", JSONObject().put("pos_order_id", "${o.id}").put("created_at", SyncService.posTime(o.createdAt))
            .put("driver_id", 7).put("driver_name", "Dev Driver").put("payment_method", "card").put("amount_paid", 14.5).put("delivered", true))
        run { DispatchService.syncDeliveryStatus(Date()) }
        val back = db.getFullOrder(o.id)!!
        assertEquals("Dev Driver", back.driverName)
        assertEquals(PaymentMethod.CARD, back.paymentMethod)
        assertEquals(14.5, back.amountPaid, 0.001)
    }

    @Test fun driverLocationsShowWhereDriversAreAndWhatTheyCarry() {
        val id = delivery("Map Mo")
        run { DispatchService.assign(id, 7) }
        server.feed("driver_positions", """[{"driver_id":7,"lat":51.75,"lng":-1.25,"age_sec":40}]""")
        val (drivers, error) = run { DriverLocations.load() }
        assertNull(error)
        val d = drivers!!.single()
        assertEquals("Dev Driver", d.name)
        assertEquals(51.75, d.lat, 0.0001)
        // Each stop pairs the web order's order_number with its delivery address.
        assertEquals(listOf(webOrder(id).getString("order_number") to "2 Quay St"), d.stops)
    }

    @Test fun vatReturnLoadsFromTheOrdersHeldAndSavesItsFlatRate() {
        // The month is the current one, because the orders below are created now.
        val month = SimpleDateFormat("yyyy-MM", Locale.UK).format(Date())
        paidOrder("Roast", 20.0)
        run { SyncService.syncNow() }
        // Only the delivered web order counts, so the pending one's 99.0 stays out of onlineGross.
        feedWebOrder("""{"status":"delivered","payment_method":"card","total":10.0}""")
        feedWebOrder("""{"status":"pending","payment_method":"card","total":99.0}""")
        val (r, error) = run { VatReturnApi.load(month) }
        assertNull(error)
        assertEquals(1, r!!.posCount)
        assertEquals(20.0, r.posGross, 0.001)
        assertEquals(10.0, r.onlineGross, 0.001)
        assertEquals(30.0, r.grossTotal, 0.001)
        // Before any rate is saved, box 1 is 3.75, which is 12.5% of the 30.0 gross.
        assertEquals(3.75, r.boxes.getValue("1"), 0.001)
        // Saving a 10% flat rate makes box 1 equal 3.0, which is 10% of 30.0. Box 5 comes out as
        // that 3.0 less the 100.0 passed second, giving -97.0. A later load returns the saved
        // rate, and the 500.0 third argument as capitalNet.
        val saved = run { VatReturnApi.save(month, 10.0, 100.0, 500.0) }.first!!
        assertEquals(3.0, saved.boxes.getValue("1"), 0.001)
        assertEquals(-97.0, saved.boxes.getValue("5"), 0.001)
        val again = run { VatReturnApi.load(month) }.first!!
        assertEquals(10.0, again.flatRate, 0.001)
        assertEquals(500.0, again.capitalNet, 0.001)
        // A month not in yyyy-MM form gives no return, only the error text as the pair's second
        // value.
        assertEquals("Give the month as yyyy-MM.", run { VatReturnApi.load("2025") }.second)
    }
}
