/*
 * Tests how till orders, payment changes, deletes and Z reports reach the back office and the
 * restaurant site, and how edits, deletes and remote commands come back. Each test is both
 * licensed and linked, so syncs go to both servers. Calls made through run finish before the
 * assertions. updatePayment, deleteOrder and the Z report uploads are instead awaited by pumping
 * the main looper with until.
 */
package com.ralsavio.touchpos.net

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.PaymentMethod
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Till orders to the back office and the restaurant site, deletes, payments, Z reports, and what comes back. */
@RunWith(AndroidJUnit4::class)
class OrderSyncTest : StandInTest() {

    @Test fun paidOrderReachesBothServersAndWaitsWhileTheyAreDown() {
        licensed(); linked()
        val o = paidOrder("Fish", 9.5)
        server.stop()
        // With the server down, the order stays in both pending queues.
        run { SyncService.syncNow() }
        assertTrue(db.getPendingSyncOrders().any { it.id == o.id })
        assertTrue(db.getPendingRestaurantSyncOrders().any { it.id == o.id })
        server.start()
        // Earlier pending orders were marked synced in up(), so the count of 2 is this one order
        // sent once to each server.
        assertEquals("Synced 2 orders", run { SyncService.syncNow() })
        assertEquals(9.5, serverOrder(o)!!.getDouble("total"), 0.001)
        assertFalse(db.getPendingSyncOrders().any { it.id == o.id })
        assertFalse(db.getPendingRestaurantSyncOrders().any { it.id == o.id })
    }

    @Test fun paymentChangeAndDeleteReachTheServers() {
        licensed(); linked()
        val o = paidOrder("Pie", 6.0, pay = PaymentMethod.NONE)
        run { SyncService.syncNow() }
        // This call is not wrapped in run, so its effect is awaited. An empty PendingDeletes list
        // later shows the delete queue has drained.
        SyncService.updatePayment(o.id, o.createdAt, PaymentMethod.CARD, 6.0)
        until { serverOrder(o)?.optString("payment_method") == "card" }
        SyncService.deleteOrder(o.id, o.createdAt)
        until { serverOrder(o) == null && db.getSetting("SyncService.PendingDeletes") == "[]" }
    }

    @Test fun closingTheDayPushesTheZReportToBothServers() {
        licensed(); linked()
        // Marking the day reported first leaves only the two orders below in it. That gives 2
        // orders, 4.0 + 7.0 = 11.0 gross, and 7.0 taken by card.
        db.markZReported()
        paidOrder("Soup", 4.0)
        paidOrder("Stew", 7.0, pay = PaymentMethod.CARD)
        run { DayClose.closeDay(false) }
        val day = Db.isoDate(Date())
        // Z reports are kept per host and then per ISO day.
        fun z(host: String): JSONObject? = server.state().getJSONObject("z_reports").optJSONObject(host)?.optJSONObject(day)
        until { z("backoffice.example") != null && z("demo.pos-vendor.example") != null }
        val z = z("backoffice.example")!!
        assertEquals(2, z.getInt("order_count"))
        assertEquals(11.0, z.getDouble("gross_revenue"), 0.001)
        assertEquals(7.0, z.getDouble("card_total"), 0.001)
    }

    @Test fun backOfficeEditsAndDeletesComeBackThroughTheFeed() {
        licensed(); linked()
        // Resetting the cursor to 0 makes the poll read the change feed from its start.
        db.saveSetting("OrderChanges.Cursor", "0")
        val a = paidOrder("Curry", 9.0, qty = 2)
        val b = paidOrder("Tea", 2.0)
        run { SyncService.syncNow() }
        // The edit cuts Curry from 2 to 1 at 9.0 and switches it to card; the delete feed removes
        // Tea.
        server.feed("order_edit", JSONObject().put("pos_order_id", "${a.id}").put("created_at", SyncService.posTime(a.createdAt))
            .put("payment_method", "card").put("items", org.json.JSONArray()
                .put(JSONObject().put("menu_item_id", 0).put("name", "Curry").put("quantity", 1).put("unit_price", 9.0).put("line_total", 9.0))))
        server.feed("order_delete", JSONObject().put("pos_order_id", "${b.id}").put("created_at", SyncService.posTime(b.createdAt)))
        val closed = App.zClosed.value
        run { OrderChanges.poll() }
        val back = db.getFullOrder(a.id)!!
        assertEquals(1, back.items.single().quantity)
        assertEquals(9.0, back.total, 0.001)
        assertEquals(PaymentMethod.CARD, back.paymentMethod)
        assertNull(db.getFullOrder(b.id))
        // A poll that applied changes raises zClosed by one. The cursor then holds the last
        // change's seq, so a second poll applies nothing and leaves zClosed as it was.
        assertEquals(closed + 1, App.zClosed.value)
        val lastSeq = server.state().getJSONArray("changes").let { it.getJSONObject(it.length() - 1).getLong("seq") }
        assertEquals("$lastSeq", db.getSetting("OrderChanges.Cursor"))
        run { OrderChanges.poll() }
        assertEquals(closed + 1, App.zClosed.value)
    }

    @Test fun queuedRemoteZClosesTheDayOnceAndIsAcknowledged() {
        licensed(); linked()
        db.markZReported()
        paidOrder("Bun", 3.0)
        server.feed("commands", """[{"type":"z_report"}]""")
        val closed = App.zClosed.value
        run { RemoteCommands.poll() }
        // The command is acknowledged by emptying the queue, and the day is closed, leaving no
        // open orders. A second poll finds nothing to run.
        assertEquals(0, server.state().getJSONArray("commands").length())
        assertEquals(0, db.getDailySummary(Date(), true).orders)
        assertEquals(closed + 1, App.zClosed.value)
        assertTrue(App.notice.value.startsWith("Day closed from the back office"))
        run { RemoteCommands.poll() }
        assertEquals(closed + 1, App.zClosed.value)
    }
}
