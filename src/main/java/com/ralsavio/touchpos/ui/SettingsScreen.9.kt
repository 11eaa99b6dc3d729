package com.ralsavio.touchpos.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.update.AppUpdater
import com.ralsavio.touchpos.update.UpdateState
import com.ralsavio.touchpos.update.UpdateStatus

// App version row of the settings screen: the version line, the action that
// matches the current update state, and the explanatory text.
@Composable
private fun AppVersionRow() {
    val state by UpdateStatus.state.collectAsState()
    // The cast assumes this row is hosted directly in a ComponentActivity; any other context here
    // throws ClassCastException.
    val activity = LocalContext.current as ComponentActivity
    Text("TouchPOS 1.43 (44) · updates from direct download",
        color = Color.White, fontSize = 15.sp)
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Binding state to s lets the branches smart-cast it, which the delegated state property
        // itself does not allow.
        when (val s = state) {
            is UpdateState.Available -> SmallButton("UPDATE TO ${s.version.uppercase()}", C.accent) {
                AppUpdater.start(activity)
            }
            UpdateState.NeedsPermission -> SmallButton("UPDATE", C.accent) {
                // The same start call runs again once the user returns from granting "Install
                // unknown apps", as the text below asks.
                AppUpdater.start(activity)
            }
            is UpdateState.Downloading -> Text("Downloading… ${s.percent}%", color = C.muted, fontSize = 14.sp)
            else -> SmallButton("CHECK FOR UPDATES", C.blue) {
                AppUpdater.check(activity, true)
            }
        }
        Text(
            when (val s = state) {
                UpdateState.Checking -> "Checking…"
                UpdateState.UpToDate -> "You have the latest version."
                UpdateState.NeedsPermission -> "Allow \"Install unknown apps\" for TouchPOS in the screen that opened, come back and press UPDATE."
                is UpdateState.Available -> s.notes
                is UpdateState.Error -> s.message
                else -> ""
            },
            color = if (state is UpdateState.Error) C.orange else C.muted,
            fontSize = 13.sp
        )
    }
}
