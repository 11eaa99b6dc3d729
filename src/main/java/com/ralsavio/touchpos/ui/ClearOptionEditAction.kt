/*
 * Resets the option editor by clearing the option being edited and emptying its name and price
 * fields, so the next save passes id 0.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.ItemOption

internal class ClearOptionEditAction(
    private val editingOpt: MutableState<ItemOption?>,
    private val optName: MutableState<String>,
    private val optPrice: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        editingOpt.value = null; optName.value = ""; optPrice.value = ""
    }
}
