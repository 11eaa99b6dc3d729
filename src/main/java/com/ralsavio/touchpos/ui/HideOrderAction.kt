/*
 * No-argument callback that sets showOrderState to false through a delegated local; calling it
 * again leaves the value false.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import kotlin.Unit

internal class HideOrderAction(
    private val showOrderState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        var showOrder by showOrderState
        showOrder = false
    }
}
