/*
 * Returns a callback that sets the category delete-confirmation flag to true.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal fun CategoryConfirmDeleteOpen(confirmDeleteState: MutableState<Boolean>): () -> Unit = {
    confirmDeleteState.value = true
}
