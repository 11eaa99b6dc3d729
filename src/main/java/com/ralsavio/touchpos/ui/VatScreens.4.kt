package com.ralsavio.touchpos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.net.VatLine
import java.util.Locale

// Card listing each line's method, order count and gross total.
@Composable
private fun Breakdown(title: String, lines: List<VatLine>, modifier: Modifier) {
    // Clip comes before background so the fill follows the rounded corners.
    Column(
        modifier = modifier.clip(RoundedCornerShape(12.dp)).background(hex("#2C2C32")).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title.uppercase(), color = hex("#78909C"), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        if (lines.isEmpty()) Text("No orders", color = hex("#78909C"), fontSize = 13.sp)
        lines.forEach { line ->
            Row(verticalAlignment = Alignment.Top) {
                // Weight takes the leftover width, pushing count and total to the right.
                Text(line.method, Modifier.weight(1f), color = hex("#CFD8DC"), fontSize = 13.sp)
                // A fixed width keeps counts in one column across rows.
                Text("${line.count}", Modifier.width(44.dp), color = hex("#78909C"), fontSize = 13.sp)
                // Locale.UK fixes comma grouping and a dot decimal whatever the device locale, so
                // 1234.5 shows as "£1,234.50".
                Text("£" + String.format(Locale.UK, "%,.2f", line.gross), color = Color.White, fontSize = 13.sp)
            }
        }
    }
}
