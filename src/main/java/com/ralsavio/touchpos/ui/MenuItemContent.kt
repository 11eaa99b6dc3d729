package com.ralsavio.touchpos.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

import com.ralsavio.touchpos.data.AppSettings
import com.ralsavio.touchpos.data.MenuItem

/** One menu item tile in the item grid; a tap runs MenuItemClick. */
@Composable
internal fun MenuItemContent(
    items: List<MenuItem>,
    settingsState: State<AppSettings>,
    st: OrderState,
    toastState: MutableState<String?>,
    optionsForState: MutableState<MenuItem?>,
    index: Int
) {
    // index comes from the grid and must lie within items.
    val item = items[index]
    // Sold-out items get a fixed dark colour and "SOLD OUT" in place of the price, and the badge
    // shows only for tracked items still on sale, e.g. stockQty 3 gives "3 left". MenuItemClick is
    // attached whether or not the item is sold out.
    Tile(
        name = item.name,
        color = if (item.isSoldOut) Color(0xFF3A3A48) else hex(item.color),
        subtitle = if (item.isSoldOut) "SOLD OUT" else money(settingsState.value.currency, item.price),
        badge = if (item.trackStock && !item.isSoldOut) "${item.stockQty} left" else null,
        onClick = MenuItemClick(
            st = st,
            item = item,
            toastState = toastState,
            optionsForState = optionsForState,
        )
    )
}
