package com.ralsavio.touchpos.print

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

import com.ralsavio.touchpos.App
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.DrawerBuilder
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import com.starmicronics.stario10.starxpandcommand.drawer.Channel
import com.starmicronics.stario10.starxpandcommand.drawer.OpenParameter
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import com.starmicronics.stario10.starxpandcommand.printer.ImageParameter

import java.nio.charset.Charset

/** Network printing for Star printers: an ESC/POS byte stream is rasterized into a
 *  bitmap and sent as a StarXpand document (image, partial cut, optional drawer open).
 */
object StarPrint {
    // Charset for printable bytes; falls back to ISO-8859-1 if windows-1252 is unavailable.
    private val WIN1252: Charset = try {
        Charset.forName("windows-1252")
    } catch (e: Exception) { Charsets.ISO_8859_1 }

    private class Line(val segs: MutableList<Seg> = mutableListOf(), var align: Int = 0, var sy: Int = 1)
    private class Seg(val text: String, val bold: Boolean, val sx: Int, val sy: Int,
                      val reverse: Boolean = false)

    /** Parses the ESC/POS stream and draws it into a bitmap [dots] wide with [cols] characters
     *  per line. Returns null for the bitmap if no text was found, and whether ESC p was seen. */
    fun render(data: ByteArray, cols: Int, dots: Int): Pair<Bitmap?, Boolean> {
        val lines = mutableListOf<Line>()
        var line = Line()
        val sb = StringBuilder()
        /**
         * Style state carries across lines and is reset only by ESC @.
         */
        var bold = false; var sx = 1; var sy = 1; var align = 0; var reverse = false
        var hasContent = false
        var openDrawer = false

        fun flushText() {     // emit the pending text run as a segment (no-op if empty)
            if (sb.isEmpty()) return
            // Alignment is taken from the first segment of a line, so an ESC a that arrives
            // mid-line only affects the next line.
            if (line.segs.isEmpty()) line.align = align
            line.segs.add(Seg(sb.toString(), bold, sx, sy, reverse))
            line.sy = maxOf(line.sy, sy)
            sb.clear(); hasContent = true
        }
        /**
         * An empty line keeps the current height multiplier, so a blank line under double height
         * takes two rows.
         */
        fun newLine() { flushText(); if (line.segs.isEmpty()) line.sy = sy; lines.add(line); line = Line() }

        var i = 0
        while (i < data.size) {
            val c = data[i].toInt() and 0xff
            when {
                c == 0x1b && i + 1 < data.size -> {
                    flushText()
                    when (val cmd = data[i+1].toInt()) {
                        0x40 -> { bold = false; sx = 1; sy = 1; align = 0; reverse = false; i += 2 }  // ESC @
                        0x45 -> { bold = (data.getOrElse(i+2){0}.toInt() and 1) == 1; i += 3 }        // ESC E n
                        0x61 -> { align = data.getOrElse(i+2){0}.toInt() and 3; i += 3 }              // ESC a n
                        0x74 -> { i += 3 }                                                            // ESC t n — ignored
                        0x20, 0x21, 0x2D, 0x33, 0x47, 0x4A, 0x4D, 0x52, 0x64, 0x7B -> { i += 3 }       // ESC x n (print mode, spacing, feed…) — ignored with its parameter
                        // This skips ESC p m t1 t2. The pulse bytes are not used, and the drawer
                        // is always opened on channel 1.
                        0x70 -> { openDrawer = true; i += 5 }                                         // ESC p — sent as a drawer action instead
                        else -> i += 2                                                                // other ESC commands are skipped
                    }
                }
                c == 0x1d && i + 1 < data.size -> {
                    flushText()
                    when (val g = data[i+1].toInt()) {
                        // The high nibble sets the width multiplier and the low nibble the height
                        // multiplier, each 1..16. For example, n = 0x11 gives sx 2, sy 2 and n =
                        // 0x01 gives sx 1, sy 2.
                        0x21 -> { val s = data.getOrElse(i+2){0}.toInt() and 0xff; sx = (s shr 4) + 1; sy = (s and 0x0f) + 1; i += 3 }  // GS ! n
                        0x42 -> { reverse = (data.getOrElse(i+2){0}.toInt() and 1) == 1; i += 3 }        // GS B n — white-on-black cell
                        0x56 -> { i += 3 }                                                               // GS V n — cut is added to the document
                        else -> i += 2                                                                   // other GS commands are skipped
                    }
                }
                c == 0x0a -> { newLine(); i++ }
                c >= 0x20 -> {
                    // decode each printable byte as Windows-1252
                    sb.append(String(byteArrayOf(data[i]), WIN1252)); i++
                }
                else -> i++          // NUL / other C0 control bytes
            }
        }
        flushText()
        if (line.segs.isNotEmpty()) lines.add(line)

        /**
         * With no text the bitmap is null, yet a drawer pulse found in the stream is still
         * reported.
         */
        if (!hasContent) return null to openDrawer        // nothing to print
        // drop trailing lines that never received a segment
        while (lines.isNotEmpty() && lines.last().segs.isEmpty()) lines.removeAt(lines.size - 1)

        val pad = 8
        val wMax = dots - pad * 2
        // size the font so that one monospace cell is wMax / cols wide
        val cellW = wMax / cols.toFloat()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            typeface = Typeface.MONOSPACE
            textSize = 100f
            // Text width scales linearly with textSize, so one measurement at 100 gives the size
            // at which "M" spans exactly one cell. For example, 576 dots give wMax 560; with 48
            // cols a cell is about 11.67, and if "M" measures 60 at size 100 the size becomes
            // about 19.4.
            textSize = 100f * cellW / measureText("M")
        }
        val adv = paint.fontSpacing * 1.05f   // line height with 5% extra spacing
        /**
         * Besides the top and bottom pad, one extra line height is added as bottom margin before
         * the cut.
         */
        val totalH = (lines.sumOf { (adv * it.sy).toDouble() } + pad * 2 + adv).toInt()

        val bmp = Bitmap.createBitmap(dots, totalH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        var y = pad.toFloat()
        for (ln in lines) {
            val lineAdv = adv * ln.sy
            val lineW = ln.segs.sumOf { (it.text.length * cellW * it.sx).toDouble() }.toFloat()
            // A line wider than wMax gets a negative offset, which is clamped so it starts at the
            // left pad. Alignment 3 is treated as left.
            var x = pad + when (ln.align) { 1 -> (wMax - lineW) / 2; 2 -> wMax - lineW; else -> 0f }.coerceAtLeast(0f)
            for (s in ln.segs) {
                paint.isFakeBoldText = s.bold
                val segW = (s.text.length * cellW * s.sx).toFloat()
                if (s.reverse) {                            // GS B 1 — black cell under inverted glyphs
                    val saved = paint.color
                    paint.color = Color.BLACK
                    canvas.drawRect(x, y, x + segW, y + lineAdv, paint)
                    paint.color = Color.WHITE
                    canvas.save()
                    // The baseline sits one scaled descent above the bottom of the line box, so
                    // taller segments grow upward and share a bottom edge with shorter ones.
                    canvas.translate(x, y + lineAdv - paint.descent() * s.sy)
                    canvas.scale(s.sx.toFloat(), s.sy.toFloat())
                    canvas.drawText(s.text, 0f, 0f, paint)   // monospace advance == cellW, matches the metrics
                    canvas.restore()
                    paint.color = saved
                } else {
                    canvas.save()
                    canvas.translate(x, y + lineAdv - paint.descent() * s.sy)
                    canvas.scale(s.sx.toFloat(), s.sy.toFloat())
                    canvas.drawText(s.text, 0f, 0f, paint)
                    canvas.restore()
                }
                x += segW
            }
            y += lineAdv
        }
        return bmp to openDrawer
    }

    suspend fun send(ip: String, data: ByteArray, cols: Int) {
        // Up to 32 columns renders at 384 dots wide, and anything wider renders at 576.
        val dots = if (cols <= 32) 384 else 576
        val (bmp, openDrawer) = render(data, cols, dots)

        // Compose the single StarXpand document: bitmap + cut + drawer pulse.
        val doc = DocumentBuilder()
        // A null bitmap also drops the cut, so a drawer-only stream just opens the drawer.
        if (bmp != null) {
            doc.addPrinter(
                PrinterBuilder()
                    .actionPrintImage(ImageParameter(bmp, dots))
                    .actionCut(CutType.Partial)
            )
        }
        if (openDrawer) {
            doc.addDrawer(
                DrawerBuilder().actionOpen(OpenParameter().setChannel(Channel.No1))
            )
        }
        val commands = StarXpandCommandBuilder().addDocument(doc).commands

        val printer = StarPrinter(
            StarConnectionSettings(InterfaceType.Lan, ip.trim()),
            App.instance
        )
        try {
            printer.openAsync().await()
            printer.printAsync(commands).await()
        } finally {
            // close even if opening or printing failed; errors while closing are ignored
            try { printer.closeAsync().await() } catch (e: Exception) {}
        }
    }
}
