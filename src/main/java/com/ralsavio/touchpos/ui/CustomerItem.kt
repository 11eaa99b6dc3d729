/*
 * Renders one customer as a tappable rounded card in a lazy list, looking the customer up by index
 * in the list given at construction. The composable is an operator invoke extension on
 * LazyItemScope, so it runs as item content with an index. Tapping the card builds its click
 * handler from ChooseCustomerAction with the callback and that customer.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralsavio.touchpos.data.Customer

/** A single result row in the customer search panel. Tapping it picks that customer. */
class CustomerItem(
    private val items: List<Customer>,
    private val onChoose: (Customer) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within the list's bounds; List.get throws otherwise.
        val c = items[index]
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(C.card)
                .clickable(onClick = ChooseCustomerAction(onChoose, c))
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // A blank name shows "No name" instead, and a long name is cut to one line with an
            // ellipsis.
            Text(c.name.ifBlank { "No name" }, color = Color.White, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold)
            // Blank phone and address lines are left out, so a card can show only the name.
            if (c.phone.isNotBlank()) Text(c.phone, color = Color.White.copy(alpha = 0.75f), fontSize = 16.sp)
            // The address may wrap to two lines before the ellipsis, and it is drawn dimmer than
            // the phone.
            if (c.fullAddress.isNotBlank()) Text(c.fullAddress, color = Color.White.copy(alpha = 0.55f), fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
