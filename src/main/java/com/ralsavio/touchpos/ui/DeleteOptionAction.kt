/*
 * Deletes one option from its option set and clears the option editor fields. It then passes the
 * sets, the selected set id and the options state to reload.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.ItemOption
import com.ralsavio.touchpos.data.OptionSetFull

internal class DeleteOptionAction(
    private val eo: ItemOption,
    private val editingOpt: MutableState<ItemOption?>,
    private val optName: MutableState<String>,
    private val optPrice: MutableState<String>,
    private val sets: MutableState<List<OptionSetFull>>,
    private val setId: MutableState<Int?>,
    private val options: MutableState<List<ItemOption>>
) : Function0<Unit> {
    override fun invoke() {
        Db.shared.deleteOptionSetItem(eo.id)
        editingOpt.value = null; optName.value = ""; optPrice.value = ""
        // Runs last, after the delete has been sent to the database.
        reload(sets, setId, options)
    }
}
