/*
 * Closes the trading day by reading today's figures from the database, printing the Z report and
 * pushing the same figures to the server. It then marks the day as reported, can open the cash
 * drawer, and increments the Z counter. Eat-in orders are counted as all orders minus deliveries
 * and collections, so 40 orders with 10 deliveries and 5 collections give 15 eat-in.
 */
package com.ralsavio.touchpos.net

import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.print.PrintService
import java.util.Date

/**
 * Z-Bilanz schliessen: druckt den taeglichen Z-Report, pusht die Zahlen an den Server,
 * markiert den Tag als Z-gemeldet und zaehlt den Z-Zaehler hoch. Kann die Schublade oeffnen.
 */
object DayClose {
    suspend fun closeDay(openDrawer: Boolean): String? {
        val today = Date()
        val s = App.settings.value
        val db = Db.shared
        val sum = db.getDailySummary(today, true)
        val tops = db.getTopItems(today, true)
        val drivers = db.getDriverSummary(today, true)
        val drawerCount = db.getCashDrawerCount(today, true)
        // Net revenue is gross minus VAT, so 119.00 gross with 19.00 VAT gives 100.00. The push
        // below uses the same formula.
        val report = PrintService.printZReport(
            today, sum.orders, sum.revenue, sum.vat, sum.revenue - sum.vat, sum.deliveries,
            sum.collections, sum.cash, sum.card, drawerCount, drivers, tops, s, "Z REPORT",
            sum.cashEatIn, sum.cashCollection, sum.cashDelivery
        )
        // Tagesbericht an den Server pushen.
        SyncService.pushZReport(mapOf(
            "source" to "pos",
            "date" to Db.isoDate(today),
            "order_count" to sum.orders,
            "gross_revenue" to sum.revenue,
            "vat" to sum.vat,
            "net_revenue" to sum.revenue - sum.vat,
            "deliveries" to sum.deliveries,
            "collections" to sum.collections,
            "eat_in" to (sum.orders - sum.deliveries - sum.collections),
            "cash_total" to sum.cash,
            "card_total" to sum.card,
            "cash_drawer_opens" to drawerCount,
            "cash_drawer_events" to db.getCashDrawerEvents(today, true).map {
                // Each drawer event is a pair, with the first value as opener and the second as
                // time.
                mapOf("opened_by" to it.first, "opened_at" to it.second)
            },
            "driver_summary" to drivers.map {
                // A driver's total is cash plus card, so 30 plus 20 gives 50.
                mapOf("driver" to it.name, "cash" to it.cash, "card" to it.card, "total" to it.cash + it.card)
            },
        ))
        // This runs only if printing and the push did not throw, so a failed push leaves the day
        // unmarked.
        Db.shared.markZReported()
        if (openDrawer) PrintService.openCashDrawer(s, "", false)
        App.zClosed.value += 1
        // Returns whatever printZReport produced.
        return report
    }
}
