package com.ralsavio.touchpos.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.net.VatReturnApi
import com.ralsavio.touchpos.net.VatReturnData
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------
// VAT Return — monthly Flat Rate Scheme worksheet.
// ---------------------------------------------------------------------------

@Composable
fun VatReturnScreen(onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts on the first day of last month. Day 1 keeps every one-month step landing in the next
    // calendar month instead of being clamped from a day such as the 31st.
    var month by remember { mutableStateOf(Calendar.getInstance().apply { add(Calendar.MONTH, -1); set(Calendar.DAY_OF_MONTH, 1) }) }
    var data by remember { mutableStateOf<VatReturnData?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var saved by remember { mutableStateOf("") }
    var rate by remember { mutableStateOf("") }
    var capVat by remember { mutableStateOf("") }
    var capNet by remember { mutableStateOf("") }
    var copied by remember { mutableStateOf<String?>(null) }

    // Shows whole numbers without a trailing ".0", e.g. 12.0 becomes "12" and 12.5 stays "12.5".
    fun plain(v: Double) = if (v % 1.0 == 0.0) v.toInt().toString() else v.toString()

    // Takes a loaded result into the screen state and pre-fills the form fields.
    fun apply(r: Pair<VatReturnData, String?>) {
        data = r.first; err = r.second
        rate = if (r.first.hasFlatRate) plain(r.first.flatRate) else ""
        // Zero or negative amounts leave the field blank so its hint shows instead of "0.00".
        capVat = r.first.calcCapitalVat.let { if (it > 0) "%.2f".format(Locale.UK, it) else "" }
        capNet = r.first.capitalNetEntered.let { if (it > 0) "%.2f".format(Locale.UK, it) else "" }
    }

    // Locale.UK keeps digits and month names fixed whatever the device locale. This key also
    // restarts the load effect below.
    val monthKey = SimpleDateFormat("yyyy-MM", Locale.UK).format(month.time)
    val monthLabel = SimpleDateFormat("MMMM yyyy", Locale.UK).format(month.time)
    val next = (month.clone() as Calendar).apply { add(Calendar.MONTH, 1) }
    // Forward navigation stops once the first of the next month is still ahead of now, so the
    // latest reachable month is the current one.
    val nextIsFuture = next.after(Calendar.getInstance())

    // A change of month cancels any load still running for the old month, so a late result cannot
    // overwrite the new one. The save message and COPIED marker are cleared because they belonged
    // to the previous month.
    LaunchedEffect(monthKey) {
        loading = true; saved = ""; copied = null
        val r = VatReturnApi.load(monthKey)
        apply(r)
        loading = false
    }

    Sheet("VAT RETURN", onClose,
        trailing = {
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
            err?.let { Text(it, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(hex("#B71C1C")).padding(12.dp)) }
            val d = data
            // With no data and no load running, only the error banner, if any, is shown.
            if (d == null) { if (loading) Text("Loading…", color = C.muted) }
            else {
                SectionLabel("Takings (incl. VAT)")
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TotalCard("Online", d.onlineGross, "${d.onlineCount} orders", "#00897B", Modifier.weight(1f))
                    TotalCard("Tills", d.posGross, "${d.posCount} orders", "#1E88E5", Modifier.weight(1f))
                    TotalCard("Total", d.grossTotal, "${d.onlineCount + d.posCount} orders", "#FB8C00", Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Breakdown("Online", d.onlineLines, Modifier.weight(1f))
                    Breakdown("Tills", d.posLines, Modifier.weight(1f))
                }

                // Scheme % + capital items
                Column(Modifier.clip(RoundedCornerShape(12.dp)).background(hex("#2C2C32")).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SectionLabel("Flat rate & purchases")
                    FormRow(floatArrayOf(1f, 1f, 1f, 0f)) { salt ->
                        TextField("Flat rate %", rate, { rate = it }, hint = "read from your AAT return", salt = salt)
                        TextField("Capital purchase VAT", capVat, { capVat = it }, fmt = Fmt.Money, salt = salt)
                        TextField("or its net (ex VAT)", capNet, { capNet = it }, hint = "calculated from rate", fmt = Fmt.Money, salt = salt)
                        Button("SAVE", {
                            scope.launch {
                                loading = true
                                // Blank capital fields go as null, while the rate is sent as
                                // typed, even when blank.
                                val res = VatReturnApi.save(month = monthKey, flatRate = rate, capitalVat = capVat.ifBlank { null }, capitalNet = capNet.ifBlank { null })
                                // On failure the typed values stay in the form. On success the
                                // month is reloaded so the boxes and pre-filled fields show what
                                // was stored.
                                if (res.second != null) err = res.second
                                else {
                                    saved = "Saved — applied to $monthLabel"
                                    apply(VatReturnApi.load(monthKey))
                                }
                                loading = false
                            }
                        }, salt = salt)
                    }
                    Text("On the Flat Rate Scheme normal purchases (food, supplies, bills) can't be reclaimed. Only enter a single capital item costing £2,000 or more including VAT (e.g. an oven or a vehicle).", color = hex("#90A4AE"), fontSize = 12.sp)
                    if (saved.isNotEmpty()) Text(saved, color = hex("#81C784"), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }

                SectionLabel("Your return — $monthLabel")
                Column(Modifier.clip(RoundedCornerShape(12.dp)).background(hex("#2C2C32"))) {
                    BOXES.forEach { (b, label) ->
                        val value = d.boxes[b] ?: 0.0
                        // Boxes 6 to 9 are rounded to whole pounds with roundToLong, which rounds
                        // halves up, so 1234.50 shows as "£1,235".
                        val whole = b in listOf("6", "7", "8", "9")
                        val fig = if (whole) "£" + "%,d".format(Locale.UK, value.roundToLong())
                            else "£" + "%,.2f".format(Locale.UK, value)
                        // Box 5 gets the highlight colour and the larger figure.
                        val key = if (b == "5") hex("#FFB74D").copy(alpha = 0.08f) else Color.Transparent
                        Row(Modifier.fillMaxWidth().background(key).padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("Box $b", color = if (b == "5") hex("#FFB74D") else hex("#90A4AE"), fontSize = 13.sp, fontWeight = FontWeight.Black, modifier = Modifier.width(if (phone) 50.dp else 60.dp))
                            Text(label, color = hex("#CFD8DC"), fontSize = if (phone) 12.sp else 14.sp, modifier = Modifier.weight(1f))
                            Text(fig, color = if (b == "5") hex("#FFB74D") else Color.White, fontSize = if (b == "5") (if (phone) 16.sp else 20.sp) else (if (phone) 13.sp else 16.sp), fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                            Spacer(Modifier.width(if (phone) 4.dp else 10.dp))
                            // Only one box at a time can show COPIED, because copied holds a
                            // single box id.
                            val isCopied = copied == b
                            Text(if (isCopied) "COPIED" else "COPY", color = hex(if (isCopied) "#81C784" else "#78909C"), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                modifier = Modifier.width(64.dp).clip(RoundedCornerShape(6.dp)).clickable {
                                    // The clipboard text has no "£" or thousands separators, so it
                                    // can be pasted straight into a numeric field, e.g. "1235" or
                                    // "1234.56".
                                    val text = if (whole) value.roundToLong().toString() else "%.2f".format(Locale.UK, value)
                                    val clip = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    clip.setPrimaryClip(ClipData.newPlainText("$b figure", text))
                                    copied = b
                                }.padding(8.dp))
                        }
                    }
                }
                Text("Boxes 6–9 are whole pounds. Tap COPY to copy a figure for your online return.", color = hex("#78909C"), fontSize = 12.sp)

                // A positive diff means the flat-rate VAT in box 1 is below the standard-rate VAT.
                // For example, standard 500.00 and box 1 300.00 give "£200.00 less". The sign only
                // picks the wording, and abs keeps the amount positive.
                val std = d.standardVat; val flat = d.boxes["1"] ?: 0.0; val diff = std - flat
                Text("For comparison: at the standard 20% rate the VAT in these takings would be £${"%,.2f".format(Locale.UK, d.standardVat)}. The Flat Rate Scheme at ${plain(d.flatRate)}% means you pay £${"%,.2f".format(Locale.UK, abs(diff))} ${if (diff >= 0) "less" else "more"} this month.", color = hex("#90A4AE"), fontSize = 12.sp)
            }
        }
    }
}
