/*
 * Deletes one menu item through the shared database, then refreshes the screen state that lists
 * and edits dishes.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.MenuItem

internal class DeleteDishAction(
    private val item: MenuItem,
    private val items: MutableState<List<MenuItem>>,
    private val confirmDelete: MutableState<Boolean>,
    private val edit: MutableState<MenuItem?>
) : Function0<Unit> {
    override fun invoke() {
        Db.shared.deleteMenuItem(item.id)
        // Reread after the delete, so the list no longer shows the removed item.
        items.value = Db.shared.getAllMenuItems()
        bump()
        confirmDelete.value = false; edit.value = null
    }
}
