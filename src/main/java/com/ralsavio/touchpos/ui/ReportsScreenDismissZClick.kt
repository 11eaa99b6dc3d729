/*
 * Closes the Z report confirmation without closing the day.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class ReportsScreenDismissZClick(private val confirmZ: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmZ.value = false
    }
}
