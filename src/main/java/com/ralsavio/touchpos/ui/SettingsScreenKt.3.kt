package com.ralsavio.touchpos.ui

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.data.Backup

// Saves the whole till to one backup file ([Backup]) and restores it after the user confirms.
@Composable
private fun BackupRow() {
    val ctx = LocalContext.current
    // Throws ClassCastException if this is hosted outside a ComponentActivity; the cast is needed
    // for recreate() after a restore.
    val activity = ctx as ComponentActivity
    var msg by remember { mutableStateOf("") }
    // Picks the colour of msg: green for success, orange for an error.
    var ok by remember { mutableStateOf(true) }
    var pendingRestore by remember { mutableStateOf<Uri?>(null) }

    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        if (uri != null) {
            // save and restore return null on success, or a message to show on failure.
            val err = Backup.save(ctx, uri)
            ok = err == null
            msg = err ?: "Backup saved. Keep the file safe — it has your orders and settings."
        }
    }
    // The picked file is only restored after the confirmation dialog below.
    val restoreLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) pendingRestore = uri }

    Text(
        "Saves everything on this till — orders, reports, menu, staff, tables, printers, settings and the licence — " +
            "to one file. Restore it after reinstalling TouchPOS or on a new tablet.",
        color = C.muted, fontSize = 13.sp
    )
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        SmallButton("SAVE BACKUP", C.blue) { saveLauncher.launch(Backup.suggestedName()) }
        SmallButton("RESTORE BACKUP", C.slate) {
            restoreLauncher.launch(arrayOf("application/zip", "application/octet-stream", "*/*"))
        }
    }
    // An empty msg means nothing has been reported yet, so no line is shown.
    if (msg.isNotEmpty()) {
        Text(msg, color = if (ok) C.green else C.orange, fontSize = 13.sp,
            modifier = Modifier.padding(top = 8.dp))
    }

    // Copied to a local val because a delegated state property can't be smart-cast to non-null.
    val uri = pendingRestore
    if (uri != null) {
        AlertDialog(
            onDismissRequest = { pendingRestore = null },
            title = { Text("Replace all data?") },
            text = {
                Text("Restoring replaces every order, report, menu, staff, table, printer and settings on this " +
                    "till with the backup file.\n\nThe licence in the backup is used only if this till is activated " +
                    "— an existing activation is never replaced.\n\nSync is set to Off until you pick the till's role.",
                    color = C.ink, fontSize = 13.sp)
            },
            confirmButton = {
                TextButton(onClick = {
                    val err = Backup.restore(ctx, uri)
                    if (err == null) {
                        // Recreate the activity so the restored data is read again.
                        activity.recreate()
                    } else {
                        // On failure the dialog still closes, because pendingRestore is cleared
                        // below, and the error replaces any earlier message.
                        ok = false; msg = err
                    }
                    pendingRestore = null
                }) { Text("RESTORE", color = C.red) }
            },
            dismissButton = { TextButton(onClick = { pendingRestore = null }) { Text("CANCEL") } }
        )
    }
}
