/*
 * Callable that stores entered text in the prefix state, uppercased first.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class AreaPrefixSetter(private val prefix: MutableState<String>) : (String) -> Unit {
    /**
     * Typing "ab" stores "AB".
     */
    override fun invoke(value: String) { prefix.value = value.uppercase() }
}
