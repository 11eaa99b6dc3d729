/*
 * Returns a callback that sets the category delete-confirmation flag to false.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal fun CategoryConfirmDeleteClose(confirmDeleteState: MutableState<Boolean>): () -> Unit = {
    confirmDeleteState.value = false
}
