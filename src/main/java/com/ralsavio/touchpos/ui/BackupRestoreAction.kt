/*
 * Restores a backup from the given Uri and either restarts the activity or shows the error as a
 * failed note.
 */
package com.ralsavio.touchpos.ui

import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Backup

internal class BackupRestoreAction(
    private val ctx: Context,
    private val uri: Uri,
    private val activity: ComponentActivity,
    private val pending: MutableState<Uri?>,
    private val noteOk: MutableState<Boolean>,
    private val note: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The pending Uri is cleared before the restore runs, so it is gone even when the restore
        // fails.
        pending.value = null
        // A null result means success and leads to Backup.restart; any other value is the error
        // text shown to the user.
        val err = Backup.restore(ctx, uri)
        if (err == null) Backup.restart(activity)
        else { noteOk.value = false; note.value = err }
    }
}
