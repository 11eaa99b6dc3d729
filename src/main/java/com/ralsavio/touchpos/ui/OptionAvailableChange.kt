/*
 * Writes each new value of the availability switch into its state holder.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class OptionAvailableChange(
    private val available: MutableState<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        available.value = it
    }
}
