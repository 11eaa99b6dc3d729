/*
 * Renders two Compose screens for VAT: a quarterly report built from a local database summary, and
 * a monthly Flat Rate Scheme return loaded through VatReturnApi. On the report, the year and
 * quarter live in remembered state, and the summary is keyed on both, so changing either one
 * queries it again. Printing goes through PrintVatReportAction, which writes the status message
 * state. On the return, a LaunchedEffect is keyed on a "yyyy-MM" month string, so each month
 * change clears the status fields, loads the data and pre-fills the rate and capital fields. Small
 * top-level helpers read and write the state holders these screens use.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Db
import java.util.Calendar
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import com.ralsavio.touchpos.data.AppSettings
import com.ralsavio.touchpos.net.VatLine
import com.ralsavio.touchpos.net.VatReturnApi
import com.ralsavio.touchpos.net.VatReturnData
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

// Box number and description of each line on the VAT return
private val BOXES = listOf(
    "1" to "VAT due on sales (flat rate % \u00d7 takings)",
    "2" to "VAT due on acquisitions",
    "3" to "Total VAT due (Box 1 + Box 2)",
    "4" to "VAT reclaimed (capital items \u00a32,000+ only)",
    "5" to "Net VAT to pay (Box 3 \u2212 Box 4)",
    "6" to "Total sales incl. VAT (flat rate turnover)",
    "7" to "Total purchases excl. VAT (capital items)",
    "8" to "Supplies to EU",
    "9" to "Acquisitions from EU"
)

@Composable
fun VatReportScreen(onClose: () -> Unit) {
    // The State object is kept as well as the delegate so it can be handed to
    // PrintVatReportAction, which then reads the settings current at print time rather than those
    // captured at this composition.
    val settingsS = App.settings.collectAsState(); val settings by settingsS
    // Formats an amount using the current settings
    fun m(v: Double): String = money(settings.currency, v)
    // Only seeds the initial year and quarter, because remember keeps those values after the first
    // composition.
    val cal = Calendar.getInstance()
    var year by remember { mutableStateOf(cal.get(Calendar.YEAR)) }
    // Calendar months run from 0 to 11, so integer division by 3 gives the quarter index. For
    // example, August is month 7, 7 / 3 = 2, and adding 1 gives Q3.
    var quarter by remember { mutableStateOf(cal.get(Calendar.MONTH) / 3 + 1) }
    // Keyed on both year and quarter, so the summary is fetched again only when one of them
    // changes. The call runs directly during composition, not in a coroutine.
    val report = remember(year, quarter) { Db.shared.getQuarterlySummary(quarter, year) }
    val scope = rememberCoroutineScope()
    // Starts as an empty string rather than null. The check on the status line treats both the
    // same, so no status is shown until the print action reports something.
    val msgS = remember { mutableStateOf<String?>("") }; val msg by msgS
    val msgOkS = remember { mutableStateOf(true) }; val msgOk by msgOkS

    Sheet("VAT REPORT", onClose) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(if (isPhone()) 12.dp else 20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Period selector
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(C.card), verticalAlignment = Alignment.CenterVertically) {
                    // The arrows step the year by one with no bound in either direction. Each step
                    // recomposes, and the summary is fetched again through the remember key.
                    Text("<", color = Color.White, fontSize = 20.sp, modifier = Modifier.clickable { year-- }.padding(horizontal = 16.dp, vertical = 10.dp))
                    Text("$year", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text(">", color = Color.White, fontSize = 20.sp, modifier = Modifier.clickable { year++ }.padding(horizontal = 16.dp, vertical = 10.dp))
                }
                (1..4).forEach { q -> Box(Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(if (q == quarter) C.blue else C.card).clickable { quarter = q }.padding(vertical = 12.dp), contentAlignment = Alignment.Center) { Text("Q$q", color = if (q == quarter) Color.White else Color.White.copy(alpha = 0.5f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold) } }
            }
            // The period label spans the first and last month names that the summary returns. It
            // is hidden when the summary has no months.
            if (report.months.isNotEmpty()) Text("${report.months.first().monthName} – ${report.months.last().monthName} $year", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
            // Summary
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { VatCard("Revenue", m(report.totalRevenue), "#4CAF50", Modifier.weight(1f)); VatCard("VAT", m(report.totalVat), "#FF9800", Modifier.weight(1f)); VatCard("Net", m(report.totalNet), "#9C27B0", Modifier.weight(1f)) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { VatCard("Orders", "${report.totalOrders}", "#2196F3", Modifier.weight(1f)); VatCard("Cash", m(report.totalCash), "#4CAF50", Modifier.weight(1f)); VatCard("Card", m(report.totalCard), "#2196F3", Modifier.weight(1f)) }
            // The zero-rated and exempt row appears only when at least one of these totals is
            // positive.
            if (report.totalZeroRated > 0 || report.totalExempt > 0) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    VatCard("Zero-rated sales", m(report.totalZeroRated), "#00BCD4", Modifier.weight(1f))
                    VatCard("Exempt sales", m(report.totalExempt), "#9E9E9E", Modifier.weight(1f))
                }
            }
            // Monthly breakdown table
            Text("MONTHLY BREAKDOWN", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Column(Modifier.clip(RoundedCornerShape(12.dp))) {
                VatRow("Month", "Orders", "Revenue", "VAT", "Net", C.bg2, isHeader = true)
                // Data rows alternate between two backgrounds by index: even rows (the first month
                // is index 0) use one, odd rows use the other. The header and total rows share a
                // third.
                report.months.forEachIndexed { i, month -> VatRow(month.monthName, "${month.orders}", m(month.revenue), m(month.vat), m(month.net), if (i % 2 == 0) C.card else C.sidebar) }
                VatRow("TOTAL", "${report.totalOrders}", m(report.totalRevenue), m(report.totalVat), m(report.totalNet), C.bg2, isTotal = true)
            }
            // The print result sets the status line shown below: null means printed, else the error.
            BigButton("PRINT VAT REPORT", C.blue, Modifier.fillMaxWidth(), onClick = PrintVatReportAction(scope, report, settingsS, msgOkS, msgS))
            // isNullOrEmpty hides the line in both the initial empty state and a null result, so
            // only real text is shown. The text is green when msgOk is true and orange otherwise.
            if (!msg.isNullOrEmpty()) Text(msg.orEmpty(), color = if (msgOk) C.green else C.orange, fontSize = 14.sp)
        }
    }
}

/**
 * Tinted summary tile. The background is the accent colour at 12% alpha, and the value is drawn in
 * the full accent colour on one line, so long amounts are cut rather than wrapped.
 */
@Composable
private fun VatCard(title: String, value: String, colorHex: String, modifier: Modifier) {
    Column(modifier.clip(RoundedCornerShape(10.dp)).background(hex(colorHex).copy(alpha = 0.12f)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = Color.White.copy(alpha = 0.45f), fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
        Text(value, color = hex(colorHex), fontSize = if (isPhone()) 15.sp else 22.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}

/**
 * Five-column table row. The weights 1.5, 1, 1.2, 1.2 and 1.2 add up to 6.1, so the month column
 * gets about a quarter of the width. Header and total rows are all white and extra-bold, while
 * data rows colour the revenue, VAT and net columns. Header text is always 11sp; other rows use
 * 12sp on phones and 14sp elsewhere.
 */
@Composable
private fun VatRow(month: String, orders: String, revenue: String, vat: String, net: String, bg: Color, isHeader: Boolean = false, isTotal: Boolean = false) {
    val pd = isPhone()
    val fontSize = if (isHeader) 11.sp else if (pd) 12.sp else 14.sp
    Row(Modifier.fillMaxWidth().background(bg).padding(vertical = 6.dp, horizontal = if (pd) 8.dp else 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(month, color = if (isHeader || isTotal) Color.White else Color.White.copy(alpha = 0.8f), fontSize = fontSize, fontWeight = if (isHeader || isTotal) FontWeight.ExtraBold else FontWeight.Medium, modifier = Modifier.weight(1.5f))
        Text(orders, color = if (isHeader || isTotal) Color.White else Color.White.copy(alpha = 0.8f), fontSize = fontSize, fontWeight = if (isHeader || isTotal) FontWeight.ExtraBold else FontWeight.Medium, modifier = Modifier.weight(1f), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        Text(revenue, color = if (isHeader || isTotal) Color.White else C.green, fontSize = fontSize, fontWeight = if (isHeader || isTotal) FontWeight.ExtraBold else FontWeight.SemiBold, modifier = Modifier.weight(1.2f), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        Text(vat, color = if (isHeader || isTotal) Color.White else C.orange, fontSize = fontSize, fontWeight = if (isHeader || isTotal) FontWeight.ExtraBold else FontWeight.SemiBold, modifier = Modifier.weight(1.2f), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        Text(net, color = if (isHeader || isTotal) Color.White else Color(0xFF9C27B0), fontSize = fontSize, fontWeight = if (isHeader || isTotal) FontWeight.ExtraBold else FontWeight.SemiBold, modifier = Modifier.weight(1.2f), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
    }
}

/**
 * Thin accessors over state holders. Each reads or writes value directly, with no checks, so a
 * quarter outside 1..4 would be stored as given.
 */
internal fun vatReportYear(state: MutableState<Int>): Int = state.value

internal fun setVatReportYear(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun vatReportQuarter(state: MutableState<Int>): Int = state.value

internal fun setVatReportQuarter(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun vatReportText(state: MutableState<String>): String = state.value

private fun vatReportMsgOk(state: MutableState<Boolean>): Boolean = state.value

internal fun setVatReportMsgOk(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Formats the amount with the currency from the settings held at the moment of the call.
 */
private fun vatReportMoney(state: State<AppSettings>, value: Double): String =
    money(state.value.currency, value)

// ---------------------------------------------------------------------------
// VAT Return — monthly Flat Rate Scheme worksheet.
// ---------------------------------------------------------------------------

@Composable
fun VatReturnScreen(onClose: () -> Unit) {
    // The context is needed only to reach the clipboard service for the COPY buttons.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts on the previous month, with the day set to 1. Pinning the day means that adding or
    // subtracting a month never lands on a day that the target month lacks. For example, on the
    // 15th of a month, the screen opens on the 1st of the month before.
    var month by remember { mutableStateOf(Calendar.getInstance().apply { add(Calendar.MONTH, -1); set(Calendar.DAY_OF_MONTH, 1) }) }
    // Each field keeps both its MutableState holder and a delegate. The holder is passed to
    // VatReturnFields so it can write the fields, and the delegate is used for local reads and
    // writes.
    val dataS = remember { mutableStateOf<VatReturnData?>(null) }; var data by dataS
    val errS = remember { mutableStateOf<String?>(null) }; var err by errS
    val loadingS = remember { mutableStateOf(false) }; var loading by loadingS
    val savedS = remember { mutableStateOf("") }; var saved by savedS
    val rateS = remember { mutableStateOf("") }; var rate by rateS
    val capVatS = remember { mutableStateOf("") }; var capVat by capVatS
    val capNetS = remember { mutableStateOf("") }; var capNet by capNetS
    // Holds the box number copied last, so only that row shows COPIED. It is reset on every month
    // load.
    var copied by remember { mutableStateOf<String?>(null) }

    // Whole numbers drop the decimal part: 12.0 gives "12", while 16.5 stays "16.5".
    fun plain(v: Double) = if (v % 1.0 == 0.0) v.toInt().toString() else v.toString()

    // Takes a loaded result into the screen state and pre-fills the form fields.
    fun apply(r: Pair<VatReturnData?, String?>) {
        // The data and the error are replaced together. When no return came back, data becomes
        // null and the early return leaves the rate and capital text as it was.
        data = r.first; err = r.second
        val d = r.first ?: return
        // A flat rate that is not positive leaves the field blank. Capital amounts take two
        // decimals in UK format, so 450.0 gives "450.00".
        rate = if (d.flatRate > 0) plain(d.flatRate) else ""
        capVat = d.capitalVat.let { if (it > 0) "%.2f".format(Locale.UK, it) else "" }
        capNet = d.capitalNet.let { if (it > 0) "%.2f".format(Locale.UK, it) else "" }
    }

    // monthKey is the LaunchedEffect key, so any change of month starts a fresh load. monthLabel
    // is only for display, with the month spelled out.
    val monthKey = SimpleDateFormat("yyyy-MM", Locale.UK).format(month.time)
    val monthLabel = SimpleDateFormat("MMMM yyyy", Locale.UK).format(month.time)
    // Cloned so that checking the next month never changes the Calendar held in state.
    val next = (month.clone() as Calendar).apply { add(Calendar.MONTH, 1) }
    // The next month's first day is compared with now, at the time of day copied from the initial
    // Calendar. While viewing the previous month, the next month is the current one, which has
    // already started, so the forward arrow stays enabled. While viewing the current month, the
    // next one is in the future, so the arrow is dimmed and disabled.
    val nextIsFuture = next.after(Calendar.getInstance())

    // When monthKey changes, the running effect is cancelled and restarted. Saved and copied are
    // cleared and loading is set before the call, and loading is turned off only after the result
    // has been applied.
    LaunchedEffect(monthKey) {
        loading = true; saved = ""; copied = null
        val r = VatReturnApi.load(monthKey)
        apply(r)
        loading = false
    }

    // Both arrows build a new Calendar from a clone rather than changing the held one in place.
    // Giving the state a new object is what makes monthKey change and the load run again.
    Sheet("VAT RETURN", onClose,
        header = {
            Text("<", color = hex("#FFB74D"), fontSize = 26.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { month = (month.clone() as Calendar).apply { add(Calendar.MONTH, -1) } }.padding(horizontal = 14.dp))
            Text(monthLabel, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.widthIn(min = 170.dp))
            Text(">", color = hex("#FFB74D").copy(alpha = if (nextIsFuture) 0.3f else 1f), fontSize = 26.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable(enabled = !nextIsFuture) { month = (month.clone() as Calendar).apply { add(Calendar.MONTH, 1) } }.padding(horizontal = 14.dp))
            Spacer(Modifier.width(10.dp))
        },
    ) {
        val phone = isPhone()
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(if (phone) 12.dp else 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)) {

            Text("Flat Rate Scheme · online orders + every till", color = hex("#90A4AE"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The error banner is drawn whenever err is set, even while data from an earlier load
            // is still shown below it.
            err?.let { Text(it, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(hex("#B71C1C")).padding(12.dp)) }
            val d = data
            // With no data and no load running, only the caption and any error banner appear.
            if (d == null) { if (loading) Text("Loading…", color = C.muted) }
            else {
                SectionLabel("Takings (incl. VAT)")
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TotalCard("Online", d.onlineGross, "${d.onlineCount} orders", "#00897B", Modifier.weight(1f))
                    TotalCard("Tills", d.posGross, "${d.posCount} orders", "#1E88E5", Modifier.weight(1f))
                    // The total takes grossTotal straight from the data, while its order count is
                    // the sum of the online and till counts worked out here.
                    TotalCard("Total", d.grossTotal, "${d.onlineCount + d.posCount} orders", "#FB8C00", Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Breakdown("Online", d.onlineLines, Modifier.weight(1f))
                    Breakdown("Tills", d.posLines, Modifier.weight(1f))
                }

                // Scheme % + capital items
                Column(Modifier.clip(RoundedCornerShape(12.dp)).background(C.card).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SectionLabel("Flat rate & purchases")
                    // VatReturnFields is given the field states, the loading, error, data and
                    // saved holders, the month key and the loaded return. The result is then
                    // called with a list of three modifiers.
                    val fields = VatReturnFields(phone, rateS, capVatS, capNetS, loadingS, scope, monthKey, d, monthLabel, errS, dataS, savedS)
                    // On phones, three plain modifiers stack the fields in a Column. Otherwise
                    // FormRow supplies modifiers for three equal-weight columns.
                    if (phone) Column { fields(List(3) { Modifier }) } else FormRow(floatArrayOf(1f, 1f, 1f)) { m -> fields(m) }
                    Text("On the Flat Rate Scheme normal purchases (food, supplies, bills) can't be reclaimed. Only enter a single capital item costing £2,000 or more including VAT (e.g. an oven or a vehicle).", color = hex("#90A4AE"), fontSize = 12.sp)
                    // The saved confirmation shows only while non-empty. It is cleared each time a
                    // month loads.
                    if (saved.isNotEmpty()) Text(saved, color = hex("#81C784"), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }

                SectionLabel("Your return — $monthLabel")
                Column(Modifier.clip(RoundedCornerShape(12.dp)).background(C.card)) {
                    // Walks the fixed BOXES list, so all nine rows always appear. A box missing
                    // from the data shows as 0.0.
                    BOXES.forEach { (b, label) ->
                        val value = d.boxes[b] ?: 0.0
                        // Boxes 6 to 9 show whole pounds, rounded with roundToLong: 1234.5 shows
                        // as "£1,234" with UK grouping. Boxes 1 to 5 keep pence, so 1234.5 shows
                        // as "£1,234.50".
                        val whole = b in listOf("6", "7", "8", "9")
                        val fig = if (whole) "£" + "%,d".format(Locale.UK, value.roundToLong())
                            else "£" + "%,.2f".format(Locale.UK, value)
                        // Box 5 is the net amount to pay, so it alone gets the tinted background,
                        // the accent colour and a larger figure.
                        val rowBg = if (b == "5") hex("#FFB74D").copy(alpha = 0.08f) else Color.Transparent
                        Row(Modifier.fillMaxWidth().background(rowBg).padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("Box $b", color = if (b == "5") hex("#FFB74D") else hex("#90A4AE"), fontSize = 13.sp, fontWeight = FontWeight.Black, modifier = Modifier.width(if (phone) 50.dp else 60.dp))
                            Text(label, color = hex("#CFD8DC"), fontSize = if (phone) 12.sp else 14.sp, modifier = Modifier.weight(1f))
                            Text(fig, color = if (b == "5") hex("#FFB74D") else Color.White, fontSize = if (b == "5") (if (phone) 16.sp else 20.sp) else (if (phone) 13.sp else 16.sp), fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                            Spacer(Modifier.width(if (phone) 4.dp else 10.dp))
                            val isCopied = copied == b
                            Text(if (isCopied) "COPIED" else "COPY", color = hex(if (isCopied) "#81C784" else "#78909C"), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                modifier = Modifier.width(64.dp).clip(RoundedCornerShape(6.dp)).clickable {
                                    // The copied text has no £ sign and no grouping. Box 6 holding
                                    // 1234.5 copies as "1235", and Box 1 holding 1234.5 copies as
                                    // "1234.50".
                                    val text = if (whole) value.roundToLong().toString() else "%.2f".format(Locale.UK, value)
                                    val clip = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    clip.setPrimaryClip(ClipData.newPlainText("$b figure", text))
                                    copied = b
                                }.padding(8.dp))
                        }
                    }
                }
                Text("Boxes 6–9 are whole pounds. Tap COPY to copy a figure for your online return.", color = hex("#78909C"), fontSize = 12.sp)

                // diff is the standard-rate VAT minus Box 1. A positive diff reads "less" and a
                // negative one reads "more", always shown as an absolute value. For example,
                // 500.00 standard against 412.50 flat shows "£87.50 less".
                val std = d.standardVat; val flat = d.boxes["1"] ?: 0.0; val diff = std - flat
                Text("For comparison: at the standard 20% rate the VAT in these takings would be £${"%,.2f".format(Locale.UK, d.standardVat)}. The Flat Rate Scheme at ${plain(d.flatRate)}% means you pay £${"%,.2f".format(Locale.UK, abs(diff))} ${if (diff >= 0) "less" else "more"} this month.", color = hex("#90A4AE"), fontSize = 12.sp)
            }
        }
    }
}

/**
 * Plain read and write helpers. Each one returns or sets the held value with no checks or
 * conversion.
 */
fun readStateCalendar(state: MutableState<Calendar>): Calendar {
    return state.value
}

private fun readStateVatReturn(state: MutableState<VatReturnData?>): VatReturnData? {
    return state.value
}

private fun readStateString24(state: MutableState<String>): String {
    return state.value
}

fun readStateBoolean(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun writeStateBoolean(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStateString30(state: MutableState<String>): String {
    return state.value
}

fun readVatReturnRate(state: MutableState<String>): String {
    return state.value
}

fun readVatReturnCapVat(state: MutableState<String>): String {
    return state.value
}

fun readVatReturnCapNet(state: MutableState<String>): String {
    return state.value
}

private fun readStateString42(state: MutableState<String>): String {
    return state.value
}

// Plain-format a money amount for an editable field (no £ sign, no grouping).
private fun plainAmount(a: Double): String {
    // Whole amounts print with no decimals and others with exactly two: 150.0 gives "150" and
    // 150.5 gives "150.50". UK locale keeps the decimal point a dot.
    return if (a == kotlin.math.round(a)) a.roundToLong().toString()
    else String.format(Locale.UK, "%.2f", a)
}

// Stores the error text and, when a return was loaded, the return itself and its editable
// flat rate and capital amounts (capital fields stay empty when not positive).
fun applyVatReturn(
    error: MutableState<String?>,
    vatReturn: MutableState<VatReturnData?>,
    flatRate: MutableState<String>,
    capitalVat: MutableState<String>,
    capitalNet: MutableState<String>,
    applied: Pair<VatReturnData?, String?>
) {
    writeVatReturnError(error, applied.second)
    // The error is stored first so it updates even when no return was loaded. In that case the
    // early return leaves the earlier return and amount fields as they were.
    val v = applied.first ?: return
    writeVatReturnData(vatReturn, v)
    // Unlike the capital fields below, the rate is always written, so a zero flat rate appears as
    // "0" rather than blank.
    writeVatReturnRate(flatRate, plainAmount(v.flatRate))
    // A capital amount that is not positive is written as an empty string, so the field shows
    // blank instead of 0.
    writeVatReturnCapVat(capitalVat, if (v.capitalVat > 0) plainAmount(v.capitalVat) else "")
    writeVatReturnCapNet(capitalNet, if (v.capitalNet > 0) plainAmount(v.capitalNet) else "")
}

private fun writeVatReturnError(state: MutableState<String?>, value: String?) { state.value = value }

private fun writeVatReturnData(state: MutableState<VatReturnData?>, value: VatReturnData) { state.value = value }

private fun writeVatReturnRate(state: MutableState<String>, value: String) { state.value = value }

private fun writeVatReturnCapVat(state: MutableState<String>, value: String) { state.value = value }

private fun writeVatReturnCapNet(state: MutableState<String>, value: String) { state.value = value }

/**
 * Extension setters and getter that assign or return value directly.
 */
internal fun State<AppSettings>.getVatReportSettings(): AppSettings = value

internal fun MutableState<String?>.setVatReportMsg(v: String) { value = v }

internal fun MutableState<Calendar>.setVatReturnMonth(v: Calendar) { value = v }

internal fun MutableState<String>.setVatReturnRate(v: String) { value = v }

internal fun MutableState<String>.setVatReturnCapVat(v: String) { value = v }

internal fun MutableState<String>.setVatReturnCapNet(v: String) { value = v }

internal fun MutableState<String>.setVatReturnSaved(v: String) { value = v }

/**
 * Upper-cases the given text, so callers may pass it in any case.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(text.uppercase(), color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp,
        fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}

/**
 * Tile for one takings total. The amount is always shown with a £ sign and UK grouping to two
 * decimals, so 12345.6 shows as "£12,345.60", whatever currency the settings hold.
 */
@Composable
private fun TotalCard(
    label: String,
    amount: Double,
    hint: String,
    accent: String,
    modifier: Modifier
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(hex(accent).copy(alpha = 0.15f))
            .padding(14.dp)
    ) {
        Text(label, color = hex(accent), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text("£${String.format(Locale.UK, "%,.2f", amount)}", color = Color.White,
            fontSize = if (isPhone()) 16.sp else 24.sp, fontWeight = FontWeight.Black, maxLines = 1)
        Text(hint, color = hex("#90A4AE"), fontSize = 12.sp)
    }
}

// Card listing each line's method, order count and gross total.
@Composable
private fun Breakdown(title: String, lines: List<VatLine>, modifier: Modifier) {
    // Lists one row per line, in the order given, with the method name, the order count in a fixed
    // 44dp column and the gross total. An empty list shows "No orders" under the title instead.
    Column(
        modifier = modifier.clip(RoundedCornerShape(12.dp)).background(C.card).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title.uppercase(), color = hex("#78909C"), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        if (lines.isEmpty()) Text("No orders", color = hex("#78909C"), fontSize = 13.sp)
        lines.forEach { line ->
            Row(verticalAlignment = Alignment.Top) {
                Text(line.method, Modifier.weight(1f), color = hex("#CFD8DC"), fontSize = 13.sp)
                Text("${line.count}", Modifier.width(44.dp), color = hex("#78909C"), fontSize = 13.sp)
                Text("£" + String.format(Locale.UK, "%,.2f", line.gross), color = Color.White, fontSize = 13.sp)
            }
        }
    }
}
