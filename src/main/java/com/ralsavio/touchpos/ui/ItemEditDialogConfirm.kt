/*
 * Turns the selected options and the trimmed note into a copied order item and passes it to the
 * callback; a blank note becomes null.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.OrderItem

internal class ItemEditDialogConfirm(private val opts: List<SelOption>, private val onDone: (OrderItem) -> Unit, private val item: OrderItem, private val note: MutableState<String>) : () -> Unit {
    override fun invoke() {
        val sel = opts.filter { it.selected }
        val opStrs = sel.map { "${it.option.setName}::${it.display}" }
        // Options marked No or Free add no charge; for example, charges 1.5 and 2.0 with the
        // second marked Free give 1.5.
        val extra = sel.filter { !it.isNo && !it.isFree }.sumOf { it.option.extraCharge }
        onDone(item.copy(notes = note.value.trim().ifEmpty { null }, options = opStrs, optionsCharge = extra))
    }
}
