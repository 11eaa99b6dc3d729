package com.ralsavio.touchpos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.AppSettings
import com.ralsavio.touchpos.data.DailySummary
import com.ralsavio.touchpos.data.DriverSummaryRow
import com.ralsavio.touchpos.data.ReportRow
import com.ralsavio.touchpos.print.PrintService
import java.util.Date

private fun reportsScreenLambda81(state: MutableState<String>): String {
    return state.value
}

private fun reportsScreenLambda84(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun reportsScreenLambda87(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Reads intValue, the unboxed Int, rather than value.
 */
fun reportsScreenLambda73(state: MutableIntState): Int {
    return state.intValue
}

/**
 * Writing state.value makes Compose recompose whatever read this state.
 */
fun reportsScreenLambda85(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun reportsScreenLambda88(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The modifier has no default, so each caller decides the card's size and placement.
 */
@Composable
private fun Stat(
    label: String,
    value: String,
    modifier: Modifier,
) {
    // Clip comes before background so the card colour is cut to the rounded corners, and padding
    // comes after so the 14.dp inset is filled with the card colour too.
    Column(
        modifier =
            modifier
                .clip(RoundedCornerShape(12.dp))
                .background(C.card)
                .padding(14.dp),
    ) {
        Text(label, color = C.dim, fontSize = 13.sp)
        Text(value, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
    }
}

// Net sales are passed as revenue minus VAT.
suspend fun reportsScreenPrint(
    date: Date,
    summary: DailySummary,
    count: Int,
    drivers: List<DriverSummaryRow>,
    reportRows: List<ReportRow>,
    name: String,
): String =
    PrintService.printZReport(
        date,
        summary.orders,
        summary.revenue,
        summary.vat,
        summary.revenue - summary.vat,
        summary.deliveries,
        summary.collections,
        summary.cash,
        summary.card,
        count,
        drivers,
        reportRows,
        App.settings.value,
        name,
        summary.cashEatIn,
        summary.cashCollection,
        summary.cashDelivery,
    )

/**
 * Formats with the currency from the AppSettings read out of state on every call.
 */
private fun reportsScreenM(state: State<AppSettings>, value: Double): String =
    money(reportsScreenLambda70(state).currency, value)
