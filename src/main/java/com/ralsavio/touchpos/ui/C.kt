package com.ralsavio.touchpos.ui

import androidx.compose.ui.graphics.Color

/**
 * Renkler — uygulamanın ortak paleti.
 */
object C {
    val Bg = hex("#1D1D21")
    val Bg2 = hex("#18181B")
    val Panel = hex("#26262B")
    val Panel2 = hex("#202024")
    val Card = hex("#2C2C32")
    val Sidebar = hex("#222226")
    /**
     * Translucent white, so dividers lighten whatever dark surface lies beneath rather than using
     * one fixed gray.
     */
    val Line = Color.White.copy(alpha = 0.10f)
    val Blue = hex("#2196F3")
    val LightBlue = hex("#90CAF9")
    val Green = hex("#4CAF50")
    val Red = hex("#F44336")
    val Orange = hex("#FF9800")
    val Slate = hex("#37474F")
    val Muted = hex("#B0BEC5")
    val Dim = hex("#607D8B")
    val Accent = hex("#E94560")
    val Text = Color.White
}
