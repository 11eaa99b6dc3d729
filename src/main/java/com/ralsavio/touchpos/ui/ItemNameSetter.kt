/*
 * Writes typed text straight into the edited item's name through copy, with no trimming or
 * validation.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.MenuItem

internal class ItemNameSetter(private val e: MutableState<MenuItem>) : (String) -> Unit {
    override fun invoke(it: String) {
        e.value = e.value.copy(name = it)
    }
}
