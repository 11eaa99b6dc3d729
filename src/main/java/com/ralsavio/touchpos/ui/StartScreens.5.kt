package com.ralsavio.touchpos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun BottomButton(label: String, icon: ImageVector, color: Color, onClick: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(10.dp)).background(color)
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = hex("#ECEFF1"), modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(label, color = hex("#ECEFF1"), fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** Buttons zeilenweise umbrechen statt zu quetschen: passt ein Button nicht mehr in die
 *  aktuelle Zeile, beginnt eine neue Zeile. */
@Composable
private fun WrapButtons(content: @Composable () -> Unit) {
    val spacing = 8.dp
    val gapPx = with(LocalDensity.current) { spacing.roundToPx() }
    // Keyed on gapPx so the policy is rebuilt when density changes.
    val policy = remember(gapPx) {
        MeasurePolicy { measurables, constraints ->
            val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0)) }
            val rows = mutableListOf(mutableListOf<Placeable>())
            var rowWidth = 0
            placeables.forEach { p ->
                if (rows.last().isNotEmpty() && rowWidth + gapPx + p.width > constraints.maxWidth) { rows.add(mutableListOf()); rowWidth = 0 }
                rowWidth += (if (rows.last().isEmpty()) 0 else gapPx) + p.width
                rows.last().add(p)
            }
            val rowHeights = rows.map { r -> r.maxOfOrNull { it.height } ?: 0 }
            // With no children there is one empty row of height 0, so the total is 0.
            val totalH = rowHeights.sum() + gapPx * (rows.size - 1).coerceAtLeast(0)
            // Width is always the full maxWidth, however narrow the rows are.
            layout(constraints.maxWidth, totalH) {
                var y = 0
                rows.forEachIndexed { i, row ->
                    var x = 0
                    row.forEach { p -> p.place(x, y); x += p.width + gapPx }
                    y += rowHeights[i] + gapPx
                }
            }
        }
    }
    Layout(content = content, measurePolicy = policy)
}
