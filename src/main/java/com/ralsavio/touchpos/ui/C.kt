package com.ralsavio.touchpos.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Renkler — uygulamanın ortak paleti.
 */
object C {
    val bg = hex("#1D1D21")
    val bg2 = hex("#18181B")
    val panel = hex("#26262B")
    val panel2 = hex("#202024")
    val card = hex("#2C2C32")
    val sidebar = hex("#222226")
    /**
     * Translucent white, so dividers lighten whatever dark surface lies beneath rather than using
     * one fixed gray.
     */
    val line = Color.White.copy(alpha = 0.10f)
    val blue = hex("#2196F3")
    val lightBlue = hex("#90CAF9")
    val green = hex("#4CAF50")
    val red = hex("#F44336")
    val orange = hex("#FF9800")
    val slate = hex("#37474F")
    val muted = hex("#B0BEC5")
    val dim = hex("#607D8B")
    val accent = hex("#E94560")
    val text = Color.White

    // Other names the screens use for the colours above.
    val border = line
    val ln = line
    val header = card
    val bg3 = card
    val btn = slate
    val ink = text
    val fg = text
    val fg2 = muted
    val fg3 = dim
    val danger = red
    val radius = RoundedCornerShape(10.dp)
}

/**
 * "#RRGGBB" or "#AARRGGBB"; anything else (e.g. an empty colour from the menu) gives grey.
 */
fun hex(s: String): Color = runCatching { Color(android.graphics.Color.parseColor(s)) }.getOrDefault(Color.Gray)
