/*
 * Callable that stores each entered string unchanged in the held area name state.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class AreaNameSetter(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { name.value = value }
}
