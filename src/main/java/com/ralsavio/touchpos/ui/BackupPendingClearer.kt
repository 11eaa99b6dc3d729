/*
 * Callable that clears the pending backup Uri by setting the state to null.
 */
package com.ralsavio.touchpos.ui

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class BackupPendingClearer(private val pending: MutableState<Uri?>) : () -> Unit {
    override fun invoke() { pending.value = null }
}
