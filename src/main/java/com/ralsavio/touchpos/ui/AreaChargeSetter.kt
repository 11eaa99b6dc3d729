/*
 * Callable that writes each entered string unchanged into the held area charge state.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class AreaChargeSetter(private val charge: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { charge.value = value }
}
