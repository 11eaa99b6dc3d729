/*
 * Stand-in for the StarIO10 SDK's StarXpand command builders. The document is written as JSON: a
 * printer part with each image's size and the cut, and a drawer part with the channel opened.
 */
package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.starxpandcommand.drawer.OpenParameter
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import com.starmicronics.stario10.starxpandcommand.printer.ImageParameter
import org.json.JSONArray
import org.json.JSONObject

class PrinterBuilder {
    internal val actions = JSONArray()
    fun actionPrintImage(p: ImageParameter): PrinterBuilder = apply {
        actions.put(JSONObject().put("image", JSONObject().put("width", p.width).put("height", p.image.height)))
    }
    fun actionCut(type: CutType): PrinterBuilder = apply { actions.put(JSONObject().put("cut", type.name)) }
}

class DrawerBuilder {
    internal val actions = JSONArray()
    fun actionOpen(p: OpenParameter): DrawerBuilder = apply { actions.put(JSONObject().put("open", p.channel.name)) }
}

class DocumentBuilder {
    internal val parts = JSONArray()
    fun addPrinter(b: PrinterBuilder): DocumentBuilder = apply { parts.put(JSONObject().put("printer", b.actions)) }
    fun addDrawer(b: DrawerBuilder): DocumentBuilder = apply { parts.put(JSONObject().put("drawer", b.actions)) }
}

class StarXpandCommandBuilder {
    private val documents = JSONArray()
    fun addDocument(d: DocumentBuilder): StarXpandCommandBuilder = apply { documents.put(d.parts) }
    val commands: String get() = JSONObject().put("documents", documents).toString()
}
