/*
 * Builds one tappable row per order line inside a lazy list and is invoked with that list's
 * LazyListScope. Each row has minus and plus buttons around the quantity, a column with the name,
 * options and note, the line total, and a remove cross. Each tap goes to a small action object
 * built from the row index. Quantity and removal actions get the shared OrderState, while the edit
 * actions get only the index and the editItem or editPrice state. The row count is read from
 * st.items.size each time this is invoked.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralsavio.touchpos.data.AppSettings

internal class OrderPanelItems(
    private val st: OrderState,
    private val toast: MutableState<String?>,
    private val editItem: MutableState<Int?>,
    private val settings: State<AppSettings>,
    private val editPrice: MutableState<Int?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Rows are requested by count and index only, with no keys, so a row is identified by its
        // position in st.items.
        lazyColumn.items(st.items.size) { i ->
        val item = st.items[i]
        Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(C.card).padding(start = 6.dp, top = 6.dp, end = 2.dp, bottom = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Decrement gets the state and index, while increment also gets the item and the toast
            // state.
            QtyButton("−", DecrementItemAction(st, i))
            Text(item.quantity.toString(), fontSize = 15.sp,
                fontWeight = FontWeight.Bold, color = Color.White, textAlign = TextAlign.Center,
                modifier = Modifier.width(26.dp))
            QtyButton("+", IncrementItemAction(st, item, i, toast))
            // remember(i) reuses one action per index across recompositions and rebuilds it only
            // when the index changes, unlike the quantity and remove actions, which are created on
            // every composition.
            val editAction = remember(i) { EditItemAction(i, editItem) }
            // weight(1f) gives this column all width left by the fixed-size controls, so long text
            // is cut off with an ellipsis rather than pushing the price off the row.
            Column(modifier = Modifier.weight(1f).clickable(onClick = editAction).padding(horizontal = 8.dp, vertical = 2.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Text(item.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                     overflow = TextOverflow.Ellipsis, maxLines = 2)
                // The options line only appears when the item has at least one option.
                if (item.options.isNotEmpty())
                    Text(item.optionsDisplay, color = C.muted, fontSize = 12.sp,
                         overflow = TextOverflow.Ellipsis, maxLines = 2)
                // Null and empty notes both hide the note line.
                if (!item.notes.isNullOrEmpty())
                    Text("Note: ${item.notes}", color = C.orange, fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis, maxLines = 2)
            }
            val priceAction = remember(i) { EditPriceAction(i, editPrice) }
            // Reading settings.value here means a change in currency recomposes the row.
            Text(money(settings.value.currency, item.lineTotal), color = C.orange, fontSize = 14.sp,
                 fontWeight = FontWeight.SemiBold, textDecoration = TextDecoration.Underline,
                 modifier = Modifier.clickable(onClick = priceAction).padding(horizontal = 4.dp, vertical = 6.dp))
            // The 30dp box gives the small cross a larger tap target.
            Box(modifier = Modifier.size(30.dp).clickable(onClick = RemoveItemAction(st, i)), contentAlignment = Alignment.Center) {
                Text("✕", fontSize = 13.sp, fontWeight = FontWeight.Bold,
                     color = Color.White.copy(alpha = 0.35f))
            }
        }
    }
    }
}
