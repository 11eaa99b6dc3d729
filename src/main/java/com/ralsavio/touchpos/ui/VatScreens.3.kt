package com.ralsavio.touchpos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.net.VatReturnData
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToLong

fun readStateCalendar(state: MutableState<Calendar>): Calendar {
    return (state as androidx.compose.runtime.State<Calendar>).value
}

private fun readStateVatReturn(state: MutableState<VatReturnData?>): VatReturnData? {
    return (state as androidx.compose.runtime.State<VatReturnData?>).value
}

private fun readStateString24(state: MutableState<String>): String {
    return (state as androidx.compose.runtime.State<String>).value
}

fun readStateBoolean(state: MutableState<Boolean>): Boolean {
    return (state as androidx.compose.runtime.State<Boolean>).value
}

fun writeStateBoolean(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStateString30(state: MutableState<String>): String {
    return (state as androidx.compose.runtime.State<String>).value
}

fun readStateString33(state: MutableState<String>): String {
    return (state as androidx.compose.runtime.State<String>).value
}

fun readStateString36(state: MutableState<String>): String {
    return (state as androidx.compose.runtime.State<String>).value
}

fun readStateString39(state: MutableState<String>): String {
    return (state as androidx.compose.runtime.State<String>).value
}

private fun readStateString42(state: MutableState<String>): String {
    return (state as androidx.compose.runtime.State<String>).value
}

// Plain-format a money amount for an editable field (no £ sign, no grouping).
private fun plainAmount(a: Double): String {
    // Whole amounts drop the decimals and others keep two, so 12.0 gives "12" and 12.5 gives
    // "12.50". Locale.UK keeps the decimal point a dot whatever the device locale.
    return if (a == kotlin.math.round(a)) a.roundToLong().toString()
    else String.format(Locale.UK, "%.2f", a)
}

// Stores the period text and, when a return was loaded, the return itself and its editable
// flat rate and capital amounts (capital fields stay empty when not positive).
fun applyVatReturn(
    period: MutableState<String>,
    vatReturn: MutableState<VatReturnData?>,
    flatRate: MutableState<String>,
    flatRateVat: MutableState<String>,
    flatRateNet: MutableState<String>,
    applied: Pair<VatReturnData?, String>
) {
    writeStateString25(period, applied.second)
    // The period is stored first so it updates even when no return was loaded. In that case the
    // early return leaves the earlier return and amount fields as they were.
    val v = applied.first ?: return
    writeVatReturnState22(vatReturn, v)
    writeStateString34(flatRate, plainAmount(v.flatRate))
    // Zero or negative capital amounts show as an empty field rather than "0".
    writeStateString37(flatRateVat, if (v.capitalVat > 0) plainAmount(v.capitalVat) else "")
    writeStateString40(flatRateNet, if (v.capitalNet > 0) plainAmount(v.capitalNet) else "")
}

@Composable
private fun SectionLabel(text: String) {
    // uppercase() uses the invariant locale, so labels don't change with the device language.
    Text(text.uppercase(), color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp,
        fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}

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
        // The comma flag groups thousands, so 1234.5 shows as "£1,234.50". One line keeps every
        // card the same height.
        Text("£${String.format(Locale.UK, "%,.2f", amount)}", color = Color.White,
            fontSize = if (isPhone()) 16.sp else 24.sp, fontWeight = FontWeight.Black, maxLines = 1)
        Text(hint, color = hex("#90A4AE"), fontSize = 12.sp)
    }
}
