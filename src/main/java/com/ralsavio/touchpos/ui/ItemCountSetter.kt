package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.MenuItem

internal class ItemCountSetter(private val e: MutableState<MenuItem>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Non-numeric or out-of-range text, e.g. "3a", leaves stockQty unchanged.
        val n = it.toIntOrNull() ?: return
        e.value = e.value.copy(stockQty = n)
    }
}
