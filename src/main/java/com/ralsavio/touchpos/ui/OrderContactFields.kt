/*
 * Draws Name and Phone fields bound to two shared text states, and each edit writes straight back
 * to its own state.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class OrderContactFields(private val name: MutableState<String>, private val phone: MutableState<String>) {
    @Composable
    operator fun invoke(m: List<Modifier>) {
        // m must hold at least two modifiers: index 0 goes to Name and index 1 to Phone, and a
        // shorter list throws IndexOutOfBoundsException.
        Field("Name", name.value, { v -> name.value = v }, m.get(0))
        Field("Phone", phone.value, { v -> phone.value = v }, m.get(1))
    }
}
