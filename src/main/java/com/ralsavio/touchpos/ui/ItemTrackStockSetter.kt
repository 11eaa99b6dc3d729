package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.MenuItem

internal class ItemTrackStockSetter(private val e: MutableState<MenuItem>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Only trackStock changes; the copy keeps every other field of the item.
        e.value = e.value.copy(trackStock = it )
    }
}
