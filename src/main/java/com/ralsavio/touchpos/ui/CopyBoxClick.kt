/*
 * Copies one box's value to the clipboard as plain text labelled "Box" plus the box name, then
 * writes that box name into shared state.
 */
package com.ralsavio.touchpos.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.Locale
import kotlin.math.roundToLong

private class CopyBoxClick(
    private val ctx: Context,
    private val box: String,
    private val whole: Boolean,
    private val v: Double,
    private val copied: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val clip = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Whole values round to the nearest integer (12.5 gives "13"); others use two decimals
        // with a UK point (1234.5 gives "1234.50").
        clip.setPrimaryClip(ClipData.newPlainText("Box $box", if (whole) v.roundToLong().toString() else String.format(Locale.UK, "%.2f", v)))
        copied.value = box
    }
}
