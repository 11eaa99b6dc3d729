/*
 * Callable that stores each entered string unchanged in the held driver phone state.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class DriverPhoneSetter(private val phone: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { phone.value = value }
}
