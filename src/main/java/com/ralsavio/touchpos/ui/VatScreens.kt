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
    // m reads settings, so amounts are reformatted when the currency symbol changes.
    val settings by App.settings.collectAsState()
    // Formats an amount using the current settings
    fun m(v: Double): String = formatAmount(settings.currencySymbol, v)
    // This is read on every recomposition, but only the remember initializers below use it, so the
    // date at first composition picks the starting period.
    val cal = Calendar.getInstance()
    var year by remember { mutableStateOf(cal.get(Calendar.YEAR)) }
    // Calendar.MONTH counts from 0, so integer division by 3 maps months to quarters 1 to 4. For
    // example, August is 7, and 7 / 3 + 1 = 3, so it falls in Q3.
    var quarter by remember { mutableStateOf(cal.get(Calendar.MONTH) / 3 + 1) }
    // The query is keyed on year and quarter and runs during composition whenever either changes.
    // A settings change reformats the values but never re-queries.
    val report = remember(year, quarter) { Db.shared.getQuarterlySummary(quarter, year) }
    val scope = rememberCoroutineScope()
    // An empty message hides the status line. msgOk picks its colour.
    var msg by remember { mutableStateOf("") }
    var msgOk by remember { mutableStateOf(true) }

    Sheet("VAT REPORT", onClose) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(if (isPhone()) 12.dp else 20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Period selector
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(C.card), verticalAlignment = Alignment.CenterVertically) {
                    // The year has no bound in either direction. The selected quarter is kept, so
                    // the same quarter of the new year is loaded.
                    Text("<", color = Color.White, fontSize = 20.sp, modifier = Modifier.clickable { year-- }.padding(horizontal = 16.dp, vertical = 10.dp))
                    Text("$year", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text(">", color = Color.White, fontSize = 20.sp, modifier = Modifier.clickable { year++ }.padding(horizontal = 16.dp, vertical = 10.dp))
                }
                (1..4).forEach { q -> Box(Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(if (q == quarter) C.blue else C.card).clickable { quarter = q }.padding(vertical = 12.dp), contentAlignment = Alignment.Center) { Text("Q$q", color = if (q == quarter) Color.White else Color.White.copy(alpha = 0.5f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold) } }
            }
            // This is guarded because first() and last() throw on an empty list. An empty quarter
            // shows no month range.
            if (report.months.isNotEmpty()) Text("${report.months.first().monthName} – ${report.months.last().monthName} $year", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
            // Summary
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { VatCard("Revenue", m(report.totalRevenue), "#4CAF50", Modifier.weight(1f)); VatCard("VAT", m(report.totalVat), "#FF9800", Modifier.weight(1f)); VatCard("Net", m(report.totalNet), "#9C27B0", Modifier.weight(1f)) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { VatCard("Orders", "${report.totalOrders}", "#2196F3", Modifier.weight(1f)); VatCard("Cash", m(report.totalCash), "#4CAF50", Modifier.weight(1f)); VatCard("Card", m(report.totalCard), "#2196F3", Modifier.weight(1f)) }
            // This row appears only when either total is positive, so zero or negative totals hide
            // both cards together.
            if (report.totalZeroRated > 0 || report.totalExempt > 0) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    VatCard("Zero-rated sales", m(report.totalZeroRated), "#00BCD4", Modifier.weight(1f))
                    VatCard("Exempt sales", m(report.totalExempt), "#9E9E9E", Modifier.weight(1f))
                }
            }
            // Monthly breakdown table
            Text("MONTHLY BREAKDOWN", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Column(Modifier.clip(RoundedCornerShape(12.dp))) {
                // The header and total rows share this darker background, which sets them apart
                // from the alternating month rows.
                VatRow("Month", "Orders", "Revenue", "VAT", "Net", hex("#18181B"), isHeader = true)
                // Rows alternate backgrounds, and the first month (index 0) always gets C.card.
                report.months.forEachIndexed { i, month -> VatRow(month.monthName, "${month.orders}", m(month.revenue), m(month.vat), m(month.net), if (i % 2 == 0) C.card else C.sidebar) }
                VatRow("TOTAL", "${report.totalOrders}", m(report.totalRevenue), m(report.totalVat), m(report.totalNet), hex("#18181B"), isTotal = true)
            }
            // printVatReport reports back through these two setters, which update the status line
            // shown below.
            BigButton("PRINT VAT REPORT", C.blue, Modifier.fillMaxWidth()) { printVatReport(scope, report, settings, { msgOk = it }, { msg = it }) }
            if (msg.isNotEmpty()) Text(msg, color = if (msgOk) C.green else C.orange, fontSize = 14.sp)
        }
    }
}

/**
 * This is a titled summary tile. The caller's modifier comes first, so its weight applies before
 * the clip and padding.
 */
@Composable
private fun VatCard(title: String, value: String, colorHex: String, modifier: Modifier) {
    Column(modifier.clip(RoundedCornerShape(10.dp)).background(C.card).padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = Color.White.copy(alpha = 0.45f), fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
        Text(value, color = hex(colorHex), fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * Each column has a fixed weight: 1.5 for month, 1 for orders and 1.2 for each amount. Header,
 * month and total rows all go through here, so their columns line up.
 */
@Composable
private fun VatRow(month: String, orders: String, revenue: String, vat: String, net: String, bg: Color, isHeader: Boolean = false, isTotal: Boolean = false) {
    Row(Modifier.fillMaxWidth().background(bg).padding(vertical = 6.dp, horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(month, color = if (isHeader || isTotal) Color.White else Color.White.copy(alpha = 0.8f), fontSize = 13.sp, fontWeight = if (isHeader || isTotal) FontWeight.ExtraBold else FontWeight.Medium, modifier = Modifier.weight(1.5f))
        Text(orders, color = if (isHeader || isTotal) Color.White else Color.White.copy(alpha = 0.8f), fontSize = 13.sp, fontWeight = if (isHeader || isTotal) FontWeight.ExtraBold else FontWeight.Medium, modifier = Modifier.weight(1f), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        Text(revenue, color = if (isHeader || isTotal) Color.White else Color(0xFF4CAF50), fontSize = 13.sp, fontWeight = if (isHeader || isTotal) FontWeight.ExtraBold else FontWeight.SemiBold, modifier = Modifier.weight(1.2f), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        Text(vat, color = if (isHeader || isTotal) Color.White else Color(0xFFFF9800), fontSize = 13.sp, fontWeight = if (isHeader || isTotal) FontWeight.ExtraBold else FontWeight.SemiBold, modifier = Modifier.weight(1.2f), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        Text(net, color = if (isHeader || isTotal) Color.White else Color(0xFF9C27B0), fontSize = 13.sp, fontWeight = if (isHeader || isTotal) FontWeight.ExtraBold else FontWeight.SemiBold, modifier = Modifier.weight(1.2f), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
    }
}
