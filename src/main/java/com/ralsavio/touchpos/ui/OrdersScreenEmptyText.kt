/*
 * Renders, as one lazy-list item, the message for a day with nothing to list. Its wording follows
 * the unpaid-only flag, so toggling that filter changes the text on recomposition.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Placeholder text shown when the day has no matching orders. */
class OrdersScreenEmptyText(private val unpaidOnly: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            if (unpaidOnly.value) "No unpaid orders on this day." else "No orders on this day.",
            Modifier.padding(20.dp),
            color = C.dim,
        )
    }
}
