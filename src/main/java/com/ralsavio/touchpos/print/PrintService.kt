/*
 * Turns orders, end-of-day figures and quarterly VAT totals into ESC/POS byte streams, and
 * delivers them to a receipt or kitchen printer chosen from the saved settings. Each public print
 * call resolves a Target from AppSettings and checks that it is configured. It then fills a Buf
 * with commands and text, and hands the finished bytes to send. send runs on the IO dispatcher
 * under a single mutex, so jobs never interleave on the hardware. It then picks StarPrint,
 * Bluetooth RFCOMM or a raw TCP socket. Every entry point returns null on success or a message
 * meant for the user, and does not throw.
 */
package com.ralsavio.touchpos.print

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.ralsavio.touchpos.data.AppSettings
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.DriverSummaryRow
import com.ralsavio.touchpos.data.Order
import com.ralsavio.touchpos.data.OrderItem
import com.ralsavio.touchpos.data.OrderType
import com.ralsavio.touchpos.data.PaymentMethod
import com.ralsavio.touchpos.data.QuarterlyReport
import com.ralsavio.touchpos.data.ReportRow
import com.ralsavio.touchpos.ui.money
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Builds ESC/POS receipt + kitchen-docket bytes and sends them to a printer.
 *
 * Transports:
 *  - Network (Wi-Fi / Ethernet) printers — raw TCP, usually port 9100, or Star printers via StarPrint
 *  - Bluetooth printers — Bluetooth Classic serial (SPP) to a PAIRED printer
 *  - Built-in printer — local socket on 127.0.0.1:9100
 *
 * The ESC/POS byte commands are the same for every transport — only the transport changes.
 */
object PrintService {

    /** Where to send data — built from the saved settings. */
    data class Target(
        val type: String,        // "network" | "bluetooth" | "builtin"
        val host: String,        // network: IP / hostname
        val port: Int,           // network: port (usually 9100)
        val btAddress: String,   // bluetooth: MAC like "00:11:22:33:44:55"
        val star: Boolean = false, // network only: send via StarPrint instead of raw ESC/POS
        val cols: Int = 42
    )

    /**
     * A bonded Bluetooth device as offered in settings; the name falls back to the address when
     * the device reports none.
     */
    data class PairedPrinter(val name: String, val address: String)

    /**
     * Each job starts with INIT then CP1252, so no style left over from an earlier job carries
     * into the next one.
     */
    private val INIT = byteArrayOf(0x1B, 0x40)            // ESC @ — initialize
    private val CP1252 = byteArrayOf(0x1B, 0x74, 0x10)    // ESC t 16 — code page 1252 (Latin‑1, £/é)
    /**
     * Alignment, bold, size and reverse settings stay in force until they are switched back, so
     * builders always pair an ON with its OFF or NORMAL.
     */
    private val CENTER = byteArrayOf(0x1B, 0x61, 0x01)
    private val LEFT = byteArrayOf(0x1B, 0x61, 0x00)
    private val BOLD_ON = byteArrayOf(0x1B, 0x45, 0x01)
    private val BOLD_OFF = byteArrayOf(0x1B, 0x45, 0x00)
    /**
     * On double-width text each character takes two columns, so a line holds only half of Buf.w
     * characters.
     */
    private val DOUBLE = byteArrayOf(0x1D, 0x21, 0x11)    // double width+height
    private val DOUBLE_H = byteArrayOf(0x1D, 0x21, 0x01)  // double height only
    private val NORMAL = byteArrayOf(0x1D, 0x21, 0x00)
    private val CUT = byteArrayOf(0x1D, 0x56, 0x00)       // GS V 0 — full cut
    private val REVERSE_ON = byteArrayOf(0x1D, 0x42, 0x01)   // GS B 1 — white text on black (notes)
    private val REVERSE_OFF = byteArrayOf(0x1D, 0x42, 0x00)

    // Latin-1 / Windows-1252 so currency + accents encode correctly (NOT UTF-8, which breaks £/é).
    private val WIN1252: Charset = try { Charset.forName("windows-1252") } catch (_: Exception) { Charsets.ISO_8859_1 }

    // Serialise print jobs — hardware only ever gets one job at a time.
    private val lock = Mutex()

    // Standard Bluetooth SPP (serial port profile) UUID used by ESC/POS Bluetooth printers.
    private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /* ───────────────────────────── public API ───────────────────────────── */

    fun receiptTarget(s: AppSettings) = Target(
        type = s.receiptPrinterType, host = s.receiptPrinterIp, port = s.receiptPrinterPort,
        btAddress = s.receiptPrinterBt, star = s.receiptPrinterStar && s.receiptPrinterType == "network",
        cols = width(s)
    )
    /**
     * Same mapping as receiptTarget but from the kitchen fields; the StarPrint flag is dropped
     * unless the type is "network", and both targets share one paper width.
     */
    fun kitchenTarget(s: AppSettings) = Target(
        type = s.kitchenPrinterType, host = s.kitchenPrinterIp, port = s.kitchenPrinterPort,
        btAddress = s.kitchenPrinterBt, star = s.kitchenPrinterStar && s.kitchenPrinterType == "network",
        cols = width(s)
    )
    /**
     * Any type other than "bluetooth" or "builtin" is treated as network and needs a non-blank
     * host.
     */
    fun configured(t: Target) = when (t.type) {
        "bluetooth" -> t.btAddress.isNotBlank()
        "builtin" -> true   // fixed local connection — nothing to set up
        else -> t.host.isNotBlank()
    }

    /**
     * Print the customer receipt — respects the "Number of receipt copies" setting.
     * Returns null on success, or a readable error string on failure.
     */
    suspend fun printReceipt(o: Order, s: AppSettings): String? {
        // The target is rebuilt from the settings on every call, so a change in Settings takes
        // effect on the next print without a restart.
        val target = receiptTarget(s)
        if (!configured(target)) return "No receipt printer set up"
        val payload = buildReceipt(o, s)
        // Zero or negative copy counts still print once.
        val copies = maxOf(1, s.receiptCopies)
        var err: String? = null
        // Each copy is a separate send and takes the lock again, and a later success does not
        // clear an earlier failure. With 3 copies where only the second fails, the second copy's
        // message is returned.
        repeat(copies) { err = send(target, payload) ?: err }
        return err
    }

    suspend fun printKitchen(o: Order, s: AppSettings): String? {
        val target = kitchenTarget(s)
        if (!configured(target)) return "No kitchen printer set up"
        return send(target, buildKitchen(o, s))
    }

    /**
     * Opens the cash drawer by sending an ESC/POS "generate pulse" (ESC p m t1 t2) to the
     * receipt printer. [by] = who opened it (cashier) — logged via Db when [log] is true.
     */
    suspend fun openCashDrawer(s: AppSettings, by: String = "", log: Boolean = true): String? {
        // The open is logged first, before the printer configuration is checked.
        if (log) Db.shared.logCashDrawerOpen(by)
        val target = receiptTarget(s)
        if (!configured(target)) return "No receipt printer set up"
        // The pulse is preceded by ESC @, so it works on its own without any receipt bytes in
        // front of it.
        val pulse = byteArrayOf(0x1B, 0x40, 0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())
        return send(target, pulse)
    }

    /** Builds a small self-test and sends it, so you can verify the printer right away. */
    suspend fun testPrint(s: AppSettings, kitchen: Boolean): String? {
        val target = if (kitchen) kitchenTarget(s) else receiptTarget(s)
        if (!configured(target)) return "Set the printer up first"
        val b = Buf(width(s))
        // The test page is built by hand rather than through buildReceipt, so it needs no Order.
        b.add(INIT, CP1252).add(CENTER, BOLD_ON, DOUBLE).line(if (kitchen) "KITCHEN PRINTER" else "RECEIPT PRINTER").add(NORMAL, BOLD_OFF)
            .line(s.restaurantName)
            .line(SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK).format(Date()))
            .line("Test print OK - £1.23")
            .dashes().feed(3).add(CUT)
        return send(target, b.bytes())
    }

    /** Prints a Z-style end-of-day report. */
    suspend fun printZReport(
        date: Date, orderCount: Int, revenue: Double, vat: Double, net: Double,
        deliveries: Int, collections: Int, cash: Double, card: Double, drawerOpens: Int,
        drivers: List<DriverSummaryRow>, topItems: List<ReportRow>,
        s: AppSettings, title: String = "Z REPORT",
        cashEatIn: Double = 0.0, cashCollection: Double = 0.0, cashDelivery: Double = 0.0
    ): String? {
        // Reports always go to the receipt printer, never to the kitchen printer.
        val target = receiptTarget(s)
        if (!configured(target)) return "No receipt printer set up"
        val cur = s.currency
        val b = Buf(width(s))
        b.add(INIT, CP1252).add(CENTER, BOLD_ON, DOUBLE_H).line(s.restaurantName).add(NORMAL, BOLD_OFF)
            .add(BOLD_ON).line("*** $title ***").add(BOLD_OFF, LEFT)
            .line(SimpleDateFormat("dd/MM/yyyy", Locale.UK).format(date))
            .dashes()
            .lr("Total Orders:", orderCount.toString())
            .lr("  Eat In:", (orderCount - deliveries - collections).toString())
            .lr("  Collection:", collections.toString())
            .lr("  Delivery:", deliveries.toString())
            .dashes()
            .lr("Gross Revenue:", money(cur, revenue))
            .lr("VAT:", money(cur, vat))
            .lr("Net Revenue:", money(cur, net))
            .dashes()
            .add(BOLD_ON).line("PAYMENT BREAKDOWN").add(BOLD_OFF)
            .lr("  Cash:", money(cur, cash))
        // The cash split by order type is printed only when there was cash taken.
        if (cash > 0) {
            b.lr("    Eat In:", money(cur, cashEatIn))
                .lr("    Collection:", money(cur, cashCollection))
                .lr("    Delivery:", money(cur, cashDelivery))
        }
        b.lr("  Card:", money(cur, card))
            .lr("  Cash Drawer Opens:", drawerOpens.toString())
            .dashes()
        if (drivers.isNotEmpty()) {
            b.add(BOLD_ON).line("DRIVER SUMMARY").add(BOLD_OFF)
            for (r in drivers) {
                // The driver's total is cash + card + notPaid. Names are cut to 16 characters so
                // the amount usually fits on the same line.
                b.add(BOLD_ON).lr("  ${r.name.take(16)} (${r.orders}x):", money(cur, r.cash + r.card + r.notPaid)).add(BOLD_OFF)
                if (r.cash > 0) b.lr("    Cash:", money(cur, r.cash))
                if (r.card > 0) b.lr("    Card:", money(cur, r.card))
                if (r.notPaid > 0) b.lr("    Not Paid:", money(cur, r.notPaid))
            }
            b.dashes()
        }
        if (topItems.isNotEmpty()) {
            b.add(BOLD_ON).line("TOP ITEMS").add(BOLD_OFF)
            // Item names are cut to 22 characters; lr still moves the amount to its own line if
            // the row is too wide.
            for (r in topItems) b.lr("  ${r.quantity}x ${r.itemName.take(22)}", money(cur, r.revenue))
            b.dashes()
        }
        b.add(CENTER, BOLD_ON).line("*** END OF $title ***").add(BOLD_OFF, LEFT)
            .feed(3).add(CUT)
        return send(target, b.bytes())
    }

    /** Prints the quarterly VAT report. */
    suspend fun printVatReport(r: QuarterlyReport, s: AppSettings): String? {
        val target = receiptTarget(s)
        if (!configured(target)) return "No receipt printer set up"
        val cur = s.currency
        val b = Buf(width(s))
        b.add(INIT, CP1252).add(CENTER, BOLD_ON, DOUBLE_H).line(s.restaurantName).add(NORMAL, BOLD_OFF)
            .line("VAT REPORT - ${r.label}")
        // The month range uses the first and last entries in list order and is skipped for an
        // empty list.
        if (r.months.isNotEmpty()) b.line("${r.months.first().monthName} - ${r.months.last().monthName} ${r.year}")
        b.add(LEFT).dashes()
        for (m in r.months) {
            b.dashes().add(BOLD_ON).lr(m.monthName.uppercase(), "${m.orders} orders").add(BOLD_OFF)
                .lr("  Revenue:", money(cur, m.revenue))
                .lr("  VAT:", money(cur, m.vat))
                .lr("  Net:", money(cur, m.net))
            // Per-month cash and card lines appear only for months that have orders.
            if (m.orders > 0) b.lr("  Cash:", money(cur, m.cash)).lr("  Card:", money(cur, m.card))
        }
        b.dashes()
            .add(BOLD_ON)
            .lr("TOTAL REVENUE:", money(cur, r.totalRevenue))
            .lr("TOTAL VAT:", money(cur, r.totalVat))
            .lr("TOTAL NET:", money(cur, r.totalNet))
            .add(BOLD_OFF)
        // Both the zero-rated and exempt lines print together if either total is positive.
        if (r.totalZeroRated > 0 || r.totalExempt > 0) {
            b.lr("Zero-rated sales:", money(cur, r.totalZeroRated))
                .lr("Exempt sales:", money(cur, r.totalExempt))
        }
        b.dashes()
            .lr("Cash:", money(cur, r.totalCash))
            .lr("Card:", money(cur, r.totalCard))
            .lr("Orders:", r.totalOrders.toString())
            .dashes()
            .add(CENTER)
            .line("Printed: ${SimpleDateFormat("d MMM yyyy HH:mm", Locale.UK).format(Date())}")
            .feed(3).add(CUT)
        return send(target, b.bytes())
    }

    /* ─────────────────────────── build the docket ─────────────────────────── */

    private fun width(s: AppSettings) = if (s.paperWidth == 58) 32 else 42

    /**
     * Builds a short heading from the weekday, the day of month with its English ordinal and the
     * month, read in the device's default calendar.
     */
    private fun dayLabel(d: Date): String {
        val cal = Calendar.getInstance(); cal.time = d
        val day = cal.get(Calendar.DAY_OF_MONTH)
        val suffix = when {
            // 11, 12 and 13 are checked first so they get "th". After that the last digit decides,
            // so 1 gives "st", 22 gives "nd" and 23 gives "rd".
            day in 11..13 -> "th"
            day % 10 == 1 -> "st"
            day % 10 == 2 -> "nd"
            day % 10 == 3 -> "rd"
            else -> "th"
        }
        return SimpleDateFormat("EEE", Locale.UK).format(d) + " " + day + suffix + " " +
                SimpleDateFormat("MMM", Locale.UK).format(d)
    }

    /**
     * price is null when the modifier text has no trailing "+amount".
     */
    private class Extra(val name: String, val price: Double?)

    /** A modifier counts as priced if it carries a "+<amount>" at the end. */
    private fun extras(i: OrderItem): List<Extra> = i.options.map { raw0 ->
        val raw = if (raw0.contains("::")) raw0.substringAfter("::") else raw0
        /**
         * Anything before a "::" is removed first, so only the text after it is parsed.
         */
        val t = raw.trim()
        /**
         * The lazy name group stops before an optional space, a "+" and up to three non-digits,
         * then takes a number with at most two decimals. "Cheese +£1.50" gives Cheese at 1.5,
         * while "NO ONIONS" has no match and stays unpriced.
         */
        val rx = Regex("^(.*?)\\s*\\+\\D{0,3}(\\d+(?:\\.\\d{1,2})?)$")
        rx.find(t)?.let { Extra(it.groupValues[1].trim(), it.groupValues[2].toDoubleOrNull()) } ?: Extra(t, null)
    }

    /** Groups items by their menu-item category, ordered by the category list order (uncategorised last). */
    private fun byCategory(items: List<OrderItem>): List<Pair<String, List<OrderItem>>> {
        // If either database read throws, grouping goes on with empty data, and each item falls
        // into the uncategorised group.
        val all = try { Db.shared.getAllMenuItems() } catch (_: Exception) { emptyList() }
        val catRank = try { Db.shared.getCategories().mapIndexed { i, c -> c.name to i }.toMap() } catch (_: Exception) { emptyMap() }
        // The category is looked up by menu item id first, then by the lower-cased, trimmed name.
        val byId = all.associate { it.id to it.categoryName }
        val byName = all.associate { it.name.lowercase().trim() to it.categoryName }
        // Uncategorised items use the key "" and sort after everything else. Categories missing
        // from the ranked list sort just before them, at MAX_VALUE - 1. Known categories follow
        // their list index.
        return items.groupBy { byId[it.menuItemId]
            ?: byName[it.name.lowercase().trim()] ?: "" }
            .toList().sortedBy { if (it.first.isEmpty()) Int.MAX_VALUE else (catRank[it.first] ?: Int.MAX_VALUE - 1) }
    }

    /**
     * Prints the order-number block. showPaid adds the payment wording and a large PAID or NOT
     * PAID line, and the block ends left-aligned.
     */
    private fun header(b: Buf, o: Order, showPaid: Boolean) {
        // The daily number is preferred; a value of zero or less falls back to the order id.
        val num = if (o.dailyNumber > 0) o.dailyNumber else o.id
        b.add(CENTER).line("=".repeat(b.w))
        b.add(BOLD_ON, DOUBLE).line("ORDER NO: $num")
        val typeText = when (o.orderType) {
            // An eat-in order with a table number is labelled by its table, and other types use
            // their display name in upper case.
            OrderType.EAT_IN -> if (o.tableNumber.isNotEmpty()) "TABLE ${o.tableNumber}" else "EAT IN"
            else -> o.orderType.display.uppercase()
        }
        b.line(typeText).add(NORMAL, BOLD_OFF)
        b.line("-".repeat(b.w))
        b.add(DOUBLE_H).line(dayLabel(o.createdAt))
        b.add(DOUBLE, BOLD_ON).line(SimpleDateFormat("HH:mm", Locale.UK).format(o.createdAt)).add(NORMAL, BOLD_OFF)
        if (showPaid) {
            val paidText = when (o.orderType) {
                OrderType.EAT_IN -> when (o.paymentMethod) {
                    PaymentMethod.CASH -> "CASH"
                    PaymentMethod.CARD -> "CARD"
                    PaymentMethod.NONE -> "PAY ON COLLECTION"
                }
                OrderType.COLLECTION -> when (o.paymentMethod) {
                    PaymentMethod.CASH -> "CASH"
                    PaymentMethod.CARD -> "CARD"
                    PaymentMethod.NONE -> "PAY ON COLLECTION"
                }
                OrderType.DELIVERY -> when (o.paymentMethod) {
                    PaymentMethod.CASH -> "CASH"
                    PaymentMethod.CARD -> "CARD"
                    PaymentMethod.NONE -> "PAY ON DELIVERY"
                }
            }
            b.line(paidText)
        }
        // NOT PAID is shown only for PaymentMethod.NONE; cash and card both show PAID.
        if (showPaid) b.add(DOUBLE, BOLD_ON).line(if (o.paymentMethod == PaymentMethod.NONE) "NOT PAID" else "PAID").add(NORMAL, BOLD_OFF)
        b.line("=".repeat(b.w)).add(LEFT)
    }

    /**
     * Prints a centred delivery or collection block; eat-in orders, and orders missing the
     * required fields, print nothing here.
     */
    private fun customer(b: Buf, o: Order) {
        // A delivery block needs at least a name or an address, while a collection block needs a
        // name.
        if (o.orderType == OrderType.DELIVERY && (o.customerName.isNotEmpty() || o.deliveryAddress.isNotEmpty())) {
            b.add(CENTER, BOLD_ON).line("DELIVER TO:").add(DOUBLE_H)
            if (o.customerName.isNotEmpty()) b.wrap(o.customerName.uppercase())
            if (o.customerPhone.isNotEmpty()) b.line(o.customerPhone)
            // Each address line is wrapped separately; blank lines and surrounding spaces are
            // dropped.
            for (part in o.deliveryAddress.split("\n").map { it.trim() }.filter { it.isNotEmpty() }) {
                b.wrap(part.uppercase())
            }
            b.add(NORMAL)
            if (o.driverName.isNotEmpty()) b.line("Driver: ${o.driverName}")
            b.add(BOLD_OFF).line("-".repeat(b.w)).add(LEFT)
        } else if (o.orderType == OrderType.COLLECTION && o.customerName.isNotEmpty()) {
            b.add(CENTER, BOLD_ON).line("COLLECTION FOR:").add(DOUBLE_H)
            b.wrap(o.customerName.uppercase())
            if (o.customerPhone.isNotEmpty()) b.line(o.customerPhone)
            b.add(NORMAL, BOLD_OFF).line("-".repeat(b.w)).add(LEFT)
        }
    }

    /**
     * Prints items grouped by category. With prices=false nothing is priced and m is never called,
     * which is why the kitchen passes a lambda that returns an empty string.
     */
    private fun items(b: Buf, o: Order, prices: Boolean, m: (Double) -> String) {
        for ((ci, pair) in byCategory(o.items).withIndex()) {
            val (catName, rows) = pair
            if (catName.isNotEmpty()) {
                val label = " ${catName.uppercase()} "
                // A header is centred with dashes. At 42 columns " DRINKS " is 8 wide, giving 17
                // dashes on each side and a 42-character line. Long names keep at least 2 dashes
                // and are then cut to width.
                val side = maxOf(2, (b.w - label.length) / 2)
                b.add(NORMAL, LEFT).line(("-".repeat(side) + label + "-".repeat(side)).take(b.w))
            } else if (ci > 0) b.add(NORMAL, LEFT).line("-".repeat(b.w))
            for (i in rows) {
                val exs = extras(i)
                b.add(DOUBLE_H, BOLD_ON)
                val label = "${i.quantity}x ${i.name.uppercase()}"
                if (prices) {
                    val extrasPerUnit = exs.sumOf { it.price ?: 0.0 }
                    val lineExtras = extrasPerUnit * i.quantity
                    // The item line shows the price without its priced modifiers, because each
                    // modifier prints its own amount. For 2x at a lineTotal of 12.00 with one
                    // +1.00 extra, the item shows 10.00 and the extra shows 2.00.
                    b.lrWrap(label, m(i.lineTotal - lineExtras))
                } else b.wrap(label)
                b.add(BOLD_OFF)
                for (x in exs) {
                    // Modifiers that start with "NO " print without the "+" prefix.
                    val tag = if (x.name.startsWith("NO ", ignoreCase = true)) x.name.uppercase() else "+ ${x.name.uppercase()}"
                    val p = x.price
                    // Free, unpriced or zero-priced modifiers wrap without an amount even on the
                    // receipt.
                    if (prices && p != null && p > 0) b.lrWrap("   $tag", m(p * i.quantity)) else b.wrap("   $tag")
                }
                val note = i.notes
                if (!note.isNullOrEmpty()) b.add(BOLD_ON).wrap("   * ${note.uppercase()}").add(BOLD_OFF)
                b.add(NORMAL)
            }
        }
        if (o.kitchenNote.isNotEmpty()) {
            b.add(NORMAL, LEFT).line("-".repeat(b.w))
            // The kitchen note is printed centred and reversed, with the added spaces padding the
            // black band at both ends.
            b.add(CENTER, DOUBLE_H, BOLD_ON, REVERSE_ON).wrap(" NOTE: ${o.kitchenNote.uppercase()} ")
                .add(REVERSE_OFF, BOLD_OFF, NORMAL)
        }
        b.add(NORMAL, LEFT).line("-".repeat(b.w))
    }

    /**
     * Builds the customer receipt: shop header, order block, items, then totals, payment, server
     * and footer. It is public, so the bytes can be produced without printing them.
     */
    fun buildReceipt(o: Order, s: AppSettings): ByteArray {
        val cur = s.currency
        val b = Buf(width(s))
        // Double width is used only if the name fits in half the columns. For example, 20
        // characters on a 42-column roll fit, but 22 on 32 columns fall back to double height.
        b.add(INIT, CP1252).add(CENTER, BOLD_ON, if (s.restaurantName.length * 2 <= b.w) DOUBLE else DOUBLE_H)
            .line(s.restaurantName).add(NORMAL, BOLD_OFF)
        if (s.address.isNotEmpty()) b.wrap(s.address)
        if (s.phone.isNotEmpty()) b.line(s.phone)
        header(b, o, true)
        customer(b, o)
        items(b, o, true) { money(cur, it) }

        // The subtotal is the plain sum of line totals. Delivery, discount and VAT are printed
        // from the order's own fields rather than recomputed here.
        val itemsSubtotal = o.items.sumOf { it.lineTotal }
        val label = o.vatPercentLabel
        // With VAT added on top, it is listed before TOTAL. With VAT included in prices, it is
        // shown after TOTAL as an "incl." line.
        if (o.vatEnabled && !o.vatInclusive) {
            b.lr("Subtotal (net):", money(cur, itemsSubtotal))
            if (o.deliveryCharge > 0) b.add(DOUBLE_H).lr("Delivery:", money(cur, o.deliveryCharge)).add(NORMAL)
            b.lr(if (label.isEmpty()) "VAT:" else "VAT ($label):", money(cur, o.taxAmount))
        } else {
            b.lr("Subtotal:", money(cur, itemsSubtotal))
            if (o.deliveryCharge > 0) b.add(DOUBLE_H).lr("Delivery:", money(cur, o.deliveryCharge)).add(NORMAL)
        }
        if (o.discountAmount > 0) b.add(DOUBLE_H).lr("DISCOUNT:", "-" + money(cur, o.discountAmount)).add(NORMAL)
        b.add(DOUBLE_H, BOLD_ON).lr("TOTAL:", money(cur, o.total)).add(BOLD_OFF, NORMAL)
        if (o.vatEnabled && o.vatInclusive) {
            b.lr(if (label.isEmpty()) "incl. VAT:" else "incl. VAT ($label):", money(cur, o.taxAmount))
        }
        when (o.paymentMethod) {
            // Change never goes negative, so an underpayment shows zero change.
            PaymentMethod.CASH -> b.lr("Cash:", money(cur, o.amountPaid)).lr("Change:", money(cur, maxOf(0.0, o.amountPaid - o.total)))
            PaymentMethod.CARD -> b.line("Paid by: Card")
            PaymentMethod.NONE -> b.add(CENTER, BOLD_ON, DOUBLE_H).line("*** NOT PAID ***").add(NORMAL, BOLD_OFF, LEFT)
        }
        if (o.clerkName.isNotEmpty()) b.line("Served by: ${o.clerkName}")
        b.line("-".repeat(b.w)).add(CENTER)
        if (s.vatRegNumber.isNotEmpty()) b.line("VAT Reg: ${s.vatRegNumber}")
        // A blank footer setting falls back to the default thank-you text, and each footer line is
        // wrapped on its own.
        val footer = s.receiptFooter.ifEmpty { "Thank you for your visit!" }
        for (line in footer.split("\n")) b.wrap(line.trim())
        b.feed(3).add(CUT)
        return b.bytes()
    }

    /**
     * Builds the kitchen docket with no shop header, no prices and no totals; payment status is
     * shown only for non-eat-in orders.
     */
    fun buildKitchen(o: Order, s: AppSettings): ByteArray {
        val b = Buf(width(s))
        b.add(INIT, CP1252)
        header(b, o, o.orderType != OrderType.EAT_IN)
        customer(b, o)
        items(b, o, false) { "" }
        b.feed(2).add(CUT)
        return b.bytes()
    }

    // Accept printable Latin (incl. £ é etc.) + anything CP1252 can encode; drop the rest.
    // After a dropped character, a space is skipped if it would lead the text or follow another space.
    fun printable(text: String): String {
        // The encoder is created per call because CharsetEncoder keeps state and cannot be shared
        // between threads.
        val ce = WIN1252.newEncoder()
        val sb = StringBuilder(text.length)
        var i = 0; var dropped = false
        while (i < text.length) {
            // The text is walked by code point, so a character outside the BMP is tested and
            // dropped as one unit rather than as two halves.
            val cp = text.codePointAt(i); val ch = String(Character.toChars(cp)); i += Character.charCount(cp)
            if (cp < 0x80 || ce.canEncode(ch)) {
                // Dropping a character doesn't leave a double space. For example, "Café ☕ bar"
                // becomes "Café bar": the space after the dropped symbol is skipped because the
                // builder already ends with a space.
                if (dropped && ch == " " && (sb.isEmpty() || sb.endsWith(" "))) dropped = false
                else { sb.append(ch); if (ch != " ") dropped = false }
            } else dropped = true
        }
        return sb.toString()
    }

    /**
     * Fluent byte builder for one job, sized in character columns (w). All text passes through
     * printable and is encoded in CP1252, and each line ends with a single LF.
     */
    private class Buf(val w: Int) {
        private val out = ByteArrayOutputStream()
        fun add(vararg cmds: ByteArray): Buf { for (c in cmds) out.write(c); return this }
        fun text(t: String): Buf { out.write(printable(t).toByteArray(WIN1252)); return this }
        fun line(t: String = ""): Buf { text(t); out.write(0x0A); return this }
        fun feed(n: Int): Buf { repeat(n) { out.write(0x0A) }; return this }
        fun dashes(): Buf = line("-".repeat(w))
        /**
         * Pads between left and right to fill exactly w columns. For example, w=32 with 14 + 9
         * characters gives a 9-space gap. If the two halves cannot fit with at least one space,
         * the left side is cut to w and the right side goes right-aligned on the next line.
         */
        fun lr(l: String, r: String): Buf {
            val l2 = printable(l); val r2 = printable(r)
            val gap = w - l2.length - r2.length
            if (gap >= 1) line(l2 + " ".repeat(gap) + r2)
            else { line(l2.take(w)); line(" ".repeat(maxOf(0, w - r2.length)) + r2) }
            return this
        }
        // lr but wrap a long left side (modifier/item names) instead of slicing → price stays right-aligned
        fun lrWrap(l: String, r: String): Buf {
            // Lengths count characters, so on double-width text a line can run past the paper even
            // though the count fits.
            var rem = printable(l); val r2 = printable(r)
            // One column is kept free so at least one space stays between the text and the price.
            val firstW = w - r2.length - 1
            while (rem.length > firstW) {
                // Breaks at the last space before the limit. If there is none, or only blanks
                // (a continuation line's indent) stand before it, the word is cut hard.
                val cut0 = rem.take(firstW).lastIndexOf(' ')
                // Checking isNotBlank stops a break inside the 3-space indent, which would
                // otherwise loop without shortening the text.
                val cut = if (cut0 > 0 && rem.take(cut0).isNotBlank()) cut0 else firstW
                line(rem.take(cut).trimEnd())
                rem = "   " + rem.drop(cut).trim()
            }
            val gap = w - rem.length - r2.length
            // The final gap is at least 1, so a right side wider than the remaining space pushes
            // past w rather than touching the text.
            line(rem + " ".repeat(maxOf(1, gap)) + r2)
            return this
        }
        fun wrap(t: String): Buf {  // word-wrap to paper width (address lines, notes)
            var rem = printable(t)
            // An empty string still prints a blank line, so blank footer lines keep their spacing.
            if (rem.isEmpty()) return line()
            while (rem.length > w) {
                val cut0 = rem.take(w).lastIndexOf(' ')
                // A break at index 0 or no space at all forces a hard cut at w, so every pass gets
                // shorter.
                val cut = if (cut0 > 0) cut0 else w
                line(rem.take(cut).trim()); rem = rem.drop(cut).trim()
            }
            if (rem.isNotEmpty()) line(rem)
            return this
        }
        fun bytes(): ByteArray = out.toByteArray()
    }

    /* ──────────────────────────── transport ──────────────────────────── */

    /** Sends raw bytes to the target and returns null on success or a readable error. */
    suspend fun send(t: Target, data: ByteArray): String? = withContext(Dispatchers.IO) {
        // The mutex is held for the whole transmission, including the sleeps before close, so a
        // second job waits until the first socket has closed.
        lock.withLock {
            try {
                when {
                    // The StarPrint flag is checked before the type, and the column count travels
                    // with the bytes to StarPrint.
                    t.star -> { val ip = t.host.trim(); if (ip.isBlank()) error("Enter the printer's IP address in Settings"); StarPrint.send(ip, data, t.cols) }
                    t.type == "bluetooth" -> sendBluetooth(t.btAddress, data)
                    t.type == "builtin" -> sendSocket("127.0.0.1", 9100, data)   // local connection, no setup
                    else -> { val ip = t.host.trim(); if (ip.isBlank()) error("Enter the printer's IP address in Settings"); sendSocket(ip, t.port, data) }
                }
                // Null means no exception was thrown while sending.
                null
            } catch (e: SecurityException) {
                "Allow TouchPOS to use Bluetooth (Android Settings → Apps → TouchPOS → Permissions → Nearby devices)"
            } catch (e: IllegalStateException) {
                // error() throws IllegalStateException, so the setup messages raised here and in
                // sendBluetooth reach the user unchanged.
                e.message ?: "Printer not set up"
            } catch (e: Exception) {
                // Any other failure is replaced by a transport-specific message, and the exception
                // detail is discarded.
                when (t.type) {
                    "bluetooth" -> "Can't reach the Bluetooth printer — check it's on, charged and close by"
                    "builtin" -> "Can't reach the built-in printer"
                    else -> if (t.star) "Can't reach the Star printer at ${t.host}" else "Can't reach the printer at ${t.host}:${t.port}"
                }
            }
        }
    }

    /**
     * The connect timeout is 5000 ms; use closes the socket even when connect or write throws.
     */
    private fun sendSocket(host: String, port: Int, data: ByteArray) {
        Socket().use { sock ->
            sock.connect(InetSocketAddress(host, port), 5000)
            // The read timeout is set after connect; this method itself never reads from the
            // socket.
            sock.soTimeout = 5000
            val out = sock.getOutputStream()
            out.write(data)
            out.flush()
            // short pause before the socket closes
            Thread.sleep(500)
        }
    }

    /* ──────────────────────────── Bluetooth (Classic) ──────────────────────────── */

    /** True if the app is allowed to use Bluetooth (always true below Android 12). */
    fun hasBluetoothPermission(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            /**
             * The BLUETOOTH_CONNECT runtime permission only exists from API 31, so older versions
             * return true without a check.
             */
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED
        else true

    /** Printers already paired in Android Bluetooth settings. */
    @Suppress("MissingPermission")
    fun pairedPrinters(): List<PairedPrinter> {
        // A device without a Bluetooth adapter, or a null bonded set, yields an empty list rather
        // than an error.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return emptyList()
        return (adapter.bondedDevices ?: emptySet())
            .map { PairedPrinter(it.name ?: it.address, it.address) }
            .sortedBy { it.name.lowercase() }
    }

    /**
     * Blank address, missing adapter and disabled Bluetooth raise IllegalStateException messages
     * that send shows as they are. A missing permission surfaces as SecurityException.
     */
    @Suppress("MissingPermission")
    private fun sendBluetooth(address: String, data: ByteArray) {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: error("This tablet has no Bluetooth")
        if (!adapter.isEnabled) error("Bluetooth is off — turn it on in Android settings")
        if (address.isBlank()) error("Choose your Bluetooth printer in Settings")

        val device = adapter.getRemoteDevice(address)
        // Cancelling discovery is best-effort, and any failure there is ignored.
        try { adapter.cancelDiscovery() } catch (_: Exception) {}

        // The secure socket is tried first. If connect fails, it is closed and the insecure
        // channel is tried once; a second failure propagates to send.
        var sock: BluetoothSocket = device.createRfcommSocketToServiceRecord(SPP)
        try {
            sock.connect()
        } catch (_: Exception) {
            // fall back to the insecure RFCOMM channel
            try { sock.close() } catch (_: Exception) {}
            sock = device.createInsecureRfcommSocketToServiceRecord(SPP)
            sock.connect()
        }
        try {
            val out = sock.outputStream
            // write in 512-byte chunks with a short pause between them
            var off = 0
            // Data is sent in chunks with a flush and a 20 ms pause after each one. For example, a
            // 1300-byte job goes out as 512, 512 and 276 bytes.
            while (off < data.size) {
                val n = minOf(512, data.size - off)
                out.write(data, off, n)
                out.flush()
                off += n
                Thread.sleep(20)
            }
            // wait before closing, scaled to the job size (at most 4 s)
            Thread.sleep(minOf(4000L, 600L + data.size / 15))
        } finally {
            // Closing happens in finally, so the socket is released even when a write throws.
            try { sock.close() } catch (_: Exception) {}
        }
    }
}
