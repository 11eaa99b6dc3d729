/*
 * Deletes the option set whose id is in setId, then clears the confirm and edit states and reloads
 * sets from Db.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.OptionSetFull

internal class OptionSetDeleteAction(
    private val setId: MutableState<Int?>,
    private val confirmDelete: MutableState<Boolean>,
    private val editId: MutableState<Int?>,
    private val sets: MutableState<List<OptionSetFull>>,
) : () -> Unit {
    override fun invoke() {
        // A null setId is passed on as 0.
        Db.shared.deleteOptionSet(setId.value ?: 0)
        confirmDelete.value = false
        editId.value = null
        // The list is reread after the delete so it matches what is stored.
        sets.value = Db.shared.getOptionSets()
        bump()
    }
}
