package com.ralsavio.touchpos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tile for picking an order type. With phone it is a full-width band 104dp high, otherwise a fixed
 * 240x200dp card; a tap anywhere on it calls onClick.
 */
@Composable
private fun OrderTypeTile(
    title: String,
    sub: String,
    icon: ImageVector,
    color: Color,
    phone: Boolean = false,   // true (Phone) = breites Band mit Icon+Text nebeneinander
    onClick: () -> Unit
) {
    if (phone) {
        // clip comes before background and clickable so the fill and the press ripple keep the
        // rounded corners; padding comes after clickable so the padded edge still takes taps.
        Row(Modifier.fillMaxWidth().height(104.dp).clip(RoundedCornerShape(16.dp))
            .background(color).clickable(onClick = onClick)
            .padding(horizontal = 22.dp), verticalAlignment = Alignment.CenterVertically) {
            // No content description, since screen readers announce the title text beside the
            // icon.
            Icon(icon, null, Modifier.size(44.dp), tint = Color.White)
            Spacer(Modifier.width(18.dp))
            Column {
                Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
                // White at 75% alpha keeps the subtitle below the title.
                Text(sub, color = Color.White.copy(0.75f), fontSize = 14.sp)
            }
        }
    } else {
        Column(Modifier.size(240.dp, 200.dp).clip(RoundedCornerShape(16.dp))
            .background(color).clickable(onClick = onClick),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, null, Modifier.size(56.dp), tint = Color.White)
            Text(title, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black,
                modifier = Modifier.padding(top = 12.dp))
            Text(sub, color = Color.White.copy(0.75f), fontSize = 14.sp,
                modifier = Modifier.padding(top = 4.dp))
        }
    }
}
