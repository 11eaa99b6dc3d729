package com.ralsavio.touchpos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.data.AppSettings

internal fun vatReportFirstInt(state: MutableState<Int>): Int = state.value

internal fun setVatReportFirstInt(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun vatReportSecondInt(state: MutableState<Int>): Int = state.value

internal fun setVatReportSecondInt(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun vatReportText(state: MutableState<String>): String = state.value

private fun vatReportFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun setVatReportFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Formats with the currency held in settings at the time of the call.
 */
private fun vatReportMoney(state: State<AppSettings>, value: Double): String =
    money(state.value.currency, value)

@Composable
private fun VatCard(label: String, value: String, color: String, modifier: Modifier) {
    // Clip comes before background so the 12% tint takes the rounded shape; padding comes after,
    // so the tint also fills the padded area.
    Column(
        modifier = modifier.clip(RoundedCornerShape(12.dp)).background(hex(color).copy(alpha = 0.12f)).padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Kept to one line, so a long amount does not wrap and make the card taller.
        Text(value, color = Color.White, fontSize = if (isPhone()) 15.sp else 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(label, color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
    }
}

@Composable
private fun VatRow(
    month: String, orders: String, revenue: String, vat: String, net: String,
    bg: Color, isHeader: Boolean = false, isBold: Boolean = false
) {
    val weight = if (isBold || isHeader) FontWeight.Bold else FontWeight.Medium
    val pd = isPhone()
    // Header text stays 11sp on every device; only data rows shrink on phones.
    val fontSize = if (isHeader) 11.sp else if (pd) 12.sp else 14.sp
    // Header and data rows use the same column weights (1.4, 0.8, 1, 1, 1, total 5.2), so columns
    // line up; month gets 1.4/5.2, about 27% of the width.
    Row(
        modifier = Modifier.fillMaxWidth().background(bg).padding(horizontal = if (pd) 8.dp else 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // Header cells share one dimmed color; data cells use their column color.
        Text(month, modifier = Modifier.weight(1.4f), color = if (isHeader) Color.White.copy(alpha = 0.4f) else Color.White, fontSize = fontSize, fontWeight = weight)
        Text(orders, modifier = Modifier.weight(0.8f), color = if (isHeader) Color.White.copy(alpha = 0.4f) else Color.White.copy(alpha = 0.7f), fontSize = fontSize, fontWeight = weight)
        Text(revenue, modifier = Modifier.weight(1f), color = if (isHeader) Color.White.copy(alpha = 0.4f) else C.green, fontSize = fontSize, fontWeight = weight)
        Text(vat, modifier = Modifier.weight(1f), color = if (isHeader) Color.White.copy(alpha = 0.4f) else C.orange, fontSize = fontSize, fontWeight = weight)
        Text(net, modifier = Modifier.weight(1f), color = if (isHeader) Color.White.copy(alpha = 0.4f) else hex("#CE93D8"), fontSize = fontSize, fontWeight = weight)
    }
}
