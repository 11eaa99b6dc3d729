/*
 * Callable that stores each entered string unchanged in the held driver name state.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class DriverNameSetter(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { name.value = value }
}
