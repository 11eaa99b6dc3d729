/*
 * Decides what a tap on a menu item does, in a fixed order: a stock problem sets the toast
 * message, else an item with options is stored in optionsForState, else st.add adds it.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.MenuItem

import kotlin.Unit

internal class MenuItemClick(
    private val st: OrderState,
    private val item: MenuItem,
    private val toastState: MutableState<String?>,
    private val optionsForState: MutableState<MenuItem?>
) : Function0<Unit> {
    override fun invoke() {
        val stockMsg = st.stockProblem(item.id, item.name)
        if (stockMsg != null) {
            var toast by toastState
            toast = stockMsg
        } else if (Db.shared.getItemOptions(item.id).isNotEmpty()) {
            var optionsFor by optionsForState
            optionsFor = item
        } else {
            st.add(item)
        }
    }
}
