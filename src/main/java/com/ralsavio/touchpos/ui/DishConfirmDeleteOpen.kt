/*
 * Returns a callback that sets the dish delete-confirmation flag to true.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal fun DishConfirmDeleteOpen(confirmDeleteState: MutableState<Boolean>): () -> Unit = {
    confirmDeleteState.value = true
}
