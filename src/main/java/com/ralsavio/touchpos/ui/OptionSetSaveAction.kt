/*
 * Passes the edited fields to saveSet, reloads sets and options, then clears editId, all through
 * shared states.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.ItemOption
import com.ralsavio.touchpos.data.OptionSetFull

internal class OptionSetSaveAction(
    private val setId: MutableState<Int?>,
    private val name: MutableState<String>,
    private val color: MutableState<String>,
    private val available: MutableState<Boolean>,
    private val sets: MutableState<List<OptionSetFull>>,
    private val options: MutableState<List<ItemOption>>,
    private val editId: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        saveSet(setId, name, color, available)
        // This runs after saveSet, so it reads setId as saveSet left it.
        reload(sets, setId, options)
        editId.value = null
    }
}
