/*
 * Checks Db.shared under Robolectric: saving orders with items and reading them back, daily and
 * quarterly summaries, stock tracking, category seeding after deletion and staff lookup by PIN.
 * Orders come from the order and item helpers, which fix the status to PAID and amountPaid to 0.0.
 * Since the database outlives each test, assertions filter to ids they created, compare against a
 * count taken first, or reset the current period with markZReported.
 */
package com.ralsavio.touchpos.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Calendar
import java.util.Date

@RunWith(AndroidJUnit4::class)
class DbTest {
    /**
     * A getter, so each access reads Db.shared afresh instead of holding one instance.
     */
    private val db get() = Db.shared

    private fun order(type: OrderType, pay: PaymentMethod, vararg items: OrderItem, delivery: Double = 0.0,
                      at: Date = Date(), table: String = "") = Order(
        createdAt = at, orderType = type, tableNumber = table, items = items.toList(), deliveryCharge = delivery,
        paymentMethod = pay, status = OrderStatus.PAID, amountPaid = 0.0, clerkName = "Ann")

    private fun item(name: String, price: Double, qty: Int = 1, menuItemId: Int = 0, opts: List<String> = emptyList(), extra: Double = 0.0) =
        OrderItem(menuItemId = menuItemId, name = name, unitPrice = price, quantity = qty, options = opts, optionsCharge = extra)

    @Test fun orderWithItemsReadsBackByIdAndByDay() {
        val o = order(OrderType.DELIVERY, PaymentMethod.CARD, item("Burger", 8.0, 2, opts = listOf("Sauce::Garlic"), extra = 0.5),
            item("Cola", 1.5), delivery = 2.5).apply { customerName = "Bo"; deliveryAddress = "1 High St"; kitchenNote = "ring" }
        db.saveOrder(o)
        val back = db.getFullOrder(o.id)!!
        assertEquals(OrderType.DELIVERY, back.orderType)
        assertEquals(PaymentMethod.CARD, back.paymentMethod)
        assertEquals(o.globalNumber, back.globalNumber)
        assertEquals(Db.iso(o.createdAt), Db.iso(back.createdAt))
        assertEquals("1 High St", back.deliveryAddress)
        assertEquals("ring", back.kitchenNote)
        assertEquals(listOf("Burger", "Cola"), back.items.map { it.name })
        assertEquals(listOf("Sauce::Garlic"), back.items[0].options)
        // Burger gives 2 × (8.0 + 0.5) = 17.0, so the options charge counts per unit; adding Cola
        // 1.5 and delivery 2.5 gives 21.0.
        assertEquals(17.0 + 1.5 + 2.5, back.total, 0.001)
        val day = db.getOrdersByDate(Date())
        assertEquals(listOf(o.id), day.map { it.id }.filter { it == o.id })
        assertEquals(21.0, day.first { it.id == o.id }.total, 0.001)
        // Expects no order in the shared database dated three days ago.
        assertEquals(emptyList<OrderSummary>(), db.getOrdersByDate(Date(System.currentTimeMillis() - 3 * 86_400_000L)))
    }

    @Test fun dailySummaryCountsEachOrderType() {
        db.markZReported()  // the database outlives each test: start the day's current period empty
        // The assertions below show the flag: true counts only orders since the last Z report,
        // false the whole day.
        val before = db.getDailySummary(Date(), false).orders
        db.saveOrder(order(OrderType.EAT_IN, PaymentMethod.CASH, item("Tea", 2.0), table = "T1"))
        db.saveOrder(order(OrderType.COLLECTION, PaymentMethod.CASH, item("Pizza", 10.0)))
        db.saveOrder(order(OrderType.DELIVERY, PaymentMethod.CASH, item("Curry", 9.0), delivery = 3.0))
        db.saveOrder(order(OrderType.DELIVERY, PaymentMethod.CARD, item("Curry", 9.0), delivery = 3.0))
        // Revenue 36.0 is 2 + 10 + 12 + 12, each delivery being 9.0 plus 3.0; cash 24.0 leaves
        // card 12.0.
        val s = db.getDailySummary(Date(), true)
        assertEquals(4, s.orders)
        assertEquals(2, s.deliveries)
        assertEquals(1, s.collections)
        assertEquals(36.0, s.revenue, 0.001)
        assertEquals(24.0, s.cash, 0.001)
        assertEquals(12.0, s.card, 0.001)
        assertEquals(2.0, s.cashEatIn, 0.001)
        assertEquals(10.0, s.cashCollection, 0.001)
        assertEquals(12.0, s.cashDelivery, 0.001)
        db.markZReported()
        assertEquals(0, db.getDailySummary(Date(), true).orders)
        assertEquals(before + 4, db.getDailySummary(Date(), false).orders)
    }

    @Test fun quarterlySummarySplitsCashAndCardPerMonth() {
        val feb = Calendar.getInstance().apply { set(2024, Calendar.FEBRUARY, 10, 12, 0) }.time
        db.saveOrder(order(OrderType.EAT_IN, PaymentMethod.CASH, item("Tea", 12.0), at = feb))
        db.saveOrder(order(OrderType.DELIVERY, PaymentMethod.CARD, item("Curry", 20.0), delivery = 4.0, at = feb))
        // Quarter 1 of 2024 yields months 1 to 3, so index 1 is February.
        val q = db.getQuarterlySummary(1, 2024)
        assertEquals(listOf(1, 2, 3), q.months.map { it.month })
        val m = q.months[1]
        assertEquals(2, m.orders)
        assertEquals(12.0, m.cash, 0.001)
        assertEquals(24.0, m.card, 0.001)
        // 36.0 is 12.0 cash plus 20.0 + 4.0 delivery on card.
        assertEquals(36.0, m.revenue, 0.001)
        assertEquals(m.revenue - m.vat, m.net, 0.001)
        // Holds only while no test saves a January 2024 order.
        assertEquals(0, q.months[0].orders)
    }

    @Test fun stockCountsDownOnSaleAndBackOnDelete() {
        val first = db.getAllMenuItems().first()
        // Saving a copy with id 0 adds a new row; its returned id is put back on the copy.
        val menu = first.copy(id = db.saveMenuItem(first.copy(id = 0, name = "Stocked ${System.nanoTime()}", trackStock = true, stockQty = 5)))
        val o = order(OrderType.EAT_IN, PaymentMethod.CASH, item(menu.name, menu.price, 2, menuItemId = menu.id))
        db.saveOrder(o, adjustStock = true)
        // Selling 2 of 5 with adjustStock leaves 3; deleting the order puts the 2 back.
        assertEquals(true to 3, db.stockInfo(menu.id))
        db.deleteOrder(o.id)
        assertEquals(true to 5, db.stockInfo(menu.id))
        assertNull(db.getFullOrder(o.id))
    }

    @Test fun deletedCategoriesAreNotSeededAgainOnTheNextStart() {
        // A new database in this test's data folder, started twice: Db stays a process singleton.
        val inst = Db::class.java.getDeclaredField("inst").apply { isAccessible = true }
        val before = inst.get(null)
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        try {
            inst.set(null, null)
            // Deletes every category, then closes, so the second start must not seed them again
            // while the 12 tables stay.
            Db.get(ctx).run { getCategories().forEach { deleteCategory(it.id) }; close() }
            inst.set(null, null)
            val again = Db.get(ctx)
            assertEquals(emptyList<Category>(), again.getCategories())
            assertEquals(12, again.getTables().size)
            again.close()
        } finally { inst.set(null, before) }
    }

    @Test fun staffFoundByPin() {
        db.saveStaff(Staff(0, "Eve", "4321", canAccessReports = true))
        assertEquals("Eve", db.findStaffByPin("4321")?.name)
        assertEquals(true, db.findStaffByPin("4321")?.canAccessReports)
        // An unknown PIN yields null.
        assertNull(db.findStaffByPin("9999"))
    }
}
