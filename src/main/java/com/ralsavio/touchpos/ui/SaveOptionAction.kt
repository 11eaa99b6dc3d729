/*
 * Saves the option set first, then saves the option being edited into it, clears the option editor
 * and reloads the lists.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.ItemOption
import com.ralsavio.touchpos.data.OptionSetFull

internal class SaveOptionAction(
    private val setId: MutableState<Int?>,
    private val name: MutableState<String>,
    private val color: MutableState<String>,
    private val available: MutableState<Boolean>,
    private val editingOpt: MutableState<ItemOption?>,
    private val optName: MutableState<String>,
    private val optPrice: MutableState<String>,
    private val options: MutableState<List<ItemOption>>,
    private val sets: MutableState<List<OptionSetFull>>
) : Function0<Unit> {
    override fun invoke() {
        // saveSet runs first because the id it returns is the set the option is stored under.
        val sid = saveSet(setId, name, color, available)
        val eo = editingOpt.value
        // A new option gets id 0 and position options.size, e.g. 3 when there are three options. A
        // price that fails to parse, such as "", becomes 0.0.
        Db.shared.saveOptionSetItem(
            eo?.id ?: 0, sid, optName.value.trim(),
            optPrice.value.toDoubleOrNull() ?: 0.0,
            if (eo != null) options.value.indexOf(eo) else options.value.size
        )
        optName.value = ""; optPrice.value = ""; editingOpt.value = null
        reload(sets, setId, options)
    }
}
