/*
 * As a no-argument callback, resets the shared occupied table state to null.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.PosTable

internal class TableDialogClearOccupied(private val occupied: MutableState<PosTable?>) :
    Function0<Unit> {
    override fun invoke() {
        occupied.value = null
    }
}
