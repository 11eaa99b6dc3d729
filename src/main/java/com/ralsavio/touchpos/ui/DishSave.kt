/*
 * Builds the save callback for an edited dish. It settles the stock quantity and writes the dish
 * with a trimmed name, the price and a VAT rate. It then links the chosen option sets to the id
 * that saveMenuItem returns, reloads all items, calls bump() and clears the edit selection. The
 * price p must be non-null when the callback runs.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.MenuItem

internal fun DishSave(e0: MenuItem, p: Double?, vatRate: Double?, eState: MutableState<MenuItem>, chosenState: MutableState<Set<Int>>, itemsState: MutableState<List<MenuItem>>, editState: MutableState<MenuItem?>): () -> Unit = {
    // If the stock quantity was not edited, keep the current stock from the database
    val stockInfo = if (eState.value.stockQty == e0.stockQty && e0.id != 0) Db.shared.stockInfo(e0.id) else null
    val qty = stockInfo?.second ?: eState.value.stockQty
    val id = Db.shared.saveMenuItem(
        eState.value.copy(
            name = eState.value.name.trim(),
            price = p!!,
            stockQty = qty,
            vatRate = if (eState.value.vatMode == "custom") vatRate ?: 0.0 else 0.0
        )
    )
    Db.shared.setMenuItemOptionSets(id, chosenState.value.toList())
    itemsState.value = Db.shared.getAllMenuItems()
    bump()
    editState.value = null
}
