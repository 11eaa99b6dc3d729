/*
 * No-argument callback that writes its captured index into editPriceState through a delegated
 * local, so any Compose reader of that state recomposes.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import kotlin.Unit

internal class EditPriceAction(
    private val index: Int,
    private val editPriceState: MutableState<Int?>
) : Function0<Unit> {
    override fun invoke() {
        var showEditPrice by editPriceState
        showEditPrice = index
    }
}
