/*
 * Loads an existing option into the editor fields so it can be changed.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.ItemOption

internal class EditOptionAction(
    private val o: ItemOption,
    private val editingOpt: MutableState<ItemOption?>,
    private val optName: MutableState<String>,
    private val optPrice: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // Keeping o in editingOpt makes SaveOptionAction reuse its id and list position.
        editingOpt.value = o; optName.value = o.name
        // No extra charge leaves the price field empty
        optPrice.value = if (o.extraCharge > 0.0) price(o.extraCharge) else ""
    }
}
