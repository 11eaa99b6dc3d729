/*
 * Exercises MenuSyncService and CustomerSyncService against menu and customer records fed to the
 * server, then compares the server's state with the local database. A local menu row is tied to
 * its server row through the OnlineId column, which is read directly with SQL. That link is how
 * the checks find the server item for each local one.
 */
package com.ralsavio.touchpos.net

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralsavio.touchpos.data.MenuItem
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import standin.list

/** Menu sync with the vendor (pull, snapshot upload, stock moves) and the customer registry pull. */
@RunWith(AndroidJUnit4::class)
class MenuAndCustomerSyncTest : StandInTest() {

    private fun serverItems() = server.state().getJSONObject("menu").getJSONArray("items").list()
    private fun onlineId(localId: Int) = db.queryInt("SELECT OnlineId FROM MenuItems WHERE Id=?", localId)

    /**
     * The first sync pulls category 100 and item 101, giving the local Margherita OnlineId 101 and
     * its stock of 10.
     */
    @Test fun menuIsPulledThenUploadedWithServerIdsAndStockMovesReachTheServer() {
        licensed("MENU-KEY")
        server.feed("menu", """{"categories":[{"id":100,"name":"Pizzas","color":"#FF0000","sort_order":1}],
            "items":[{"id":101,"name":"Margherita","price":9.0,"category_id":100,"available":true,"sort_order":1,
            "vat_mode":"standard","vat_rate":0,"track_stock":true,"stock_qty":10}],"option_sets":[]}""")
        assertEquals("Menu synced with your TouchPOS Back Office.", run { MenuSyncService.syncNow() })
        val pizza = db.getAllMenuItems().single { it.name == "Margherita" }
        assertEquals(101, onlineId(pizza.id))
        assertEquals(10, pizza.stockQty)
        // Every local row was uploaded and took the id the server gave it.
        for (m in db.getAllMenuItems()) assertEquals(m.name, serverItems().single { it.getInt("id") == onlineId(m.id) }.getString("name"))

        // saveMenuItem returns the new local id. The next sync uploads the row at its 4.0 price
        // and records the server's menu version in the MenuSync.Version setting.
        val bread = db.saveMenuItem(MenuItem(0, "Garlic Bread", 4.0, pizza.categoryId, "", "#FFFFFF", true, 2))
        run { MenuSyncService.syncNow() }
        assertEquals(4.0, serverItems().single { it.getInt("id") == onlineId(bread) }.getDouble("price"), 0.001)
        assertEquals(server.state().getJSONObject("menu").getString("version"), db.getSetting("MenuSync.Version"))

        // Selling 2 with stock tracking queues a stock move. The sync takes the server's stock
        // from 10 to 8, empties the queue, and leaves local stock at 8.
        paidOrder("Margherita", 9.0, qty = 2, menuItemId = pizza.id, stock = true)
        run { MenuSyncService.syncNow() }
        assertEquals(8, serverItems().single { it.getInt("id") == 101 }.getInt("stock_qty"))
        assertTrue(db.pendingStockMoves().isEmpty())
        assertEquals(8, db.stockInfo(pizza.id)!!.second)
    }

    @Test fun registryCustomersArriveChangeAndTombstonesRemoveThem() {
        licensed("REGISTRY-KEY")
        // feed returns the server ids it gave the new customers, and these ids target each record
        // in the second feed.
        val ids = server.feed("customers", """[{"name":"Rita Registry","phone":"07700900001","postcode":"OX1 2CD","street":"Mill Lane","town":"Oxford"},
            {"name":"Sam Gone","phone":"07700900002","postcode":"OX1 3EF"}]""").getJSONArray("ids")
        run { CustomerSyncService.sync() }
        assertEquals("Mill Lane", db.searchCustomers("Rita Registry").single().street)
        assertEquals(1, db.searchCustomers("Sam Gone").size)
        // The second feed sends a tombstone (deleted true) for Sam and a new street for Rita.
        // After the sync Rita's existing row is updated and Sam's is gone.
        server.feed("customers", org.json.JSONArray().put(JSONObject().put("id", ids.getInt(1)).put("deleted", true))
            .put(JSONObject().put("id", ids.getInt(0)).put("name", "Rita Registry").put("phone", "07700900001").put("street", "New Road")))
        run { CustomerSyncService.sync() }
        assertEquals("New Road", db.searchCustomers("Rita Registry").single().street)
        assertTrue(db.searchCustomers("Sam Gone").isEmpty())
    }
}
