/*
 * Replaces the edited item in e with a copy that differs only in isAvailable.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.MenuItem

internal class ItemAvailableSetter(private val e: MutableState<MenuItem>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        e.value = e.value.copy(isAvailable = it )
    }
}
