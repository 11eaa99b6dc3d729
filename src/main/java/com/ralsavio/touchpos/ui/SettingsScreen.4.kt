package com.ralsavio.touchpos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.Staff

// MARK: - Staff
@Composable
private fun StaffSettings() {
    // This is a snapshot of the staff list. It only changes when it is reloaded after a save or
    // delete, so every write below must reassign it.
    val staffState = remember { mutableStateOf(Db.shared.getStaff()) }
    // A non-null value shows the edit dialog, and null closes it.
    val editing: MutableState<Staff?> = remember { mutableStateOf(null) }

    SectionTitle("Staff")
    Text(
        "Each person signs in with their own 4-digit PIN. The admin PIN (General) " +
            "can do everything.", color = C.muted, fontSize = 13.sp)
    Spacer(Modifier.height(8.dp))
    staffState.value.forEach { member ->
        val isAdmin = member.isAdmin
        Text(
            member.name + if (isAdmin) "  (admin)" else "",
            color = Color.White, fontSize = 16.sp,
            modifier = Modifier.fillMaxWidth()
                .clickable { editing.value = member }.padding(vertical = 10.dp)
        )
    }
    SmallButton("+ ADD STAFF", C.blue) {
        editing.value = Staff(0, "", "")
    }

    // Add / edit staff
    editing.value?.let { initial ->
        val d = remember(initial) { mutableStateOf(initial) }
        val isNew = (initial.id == 0)
        // Dismissing the dialog drops the draft in d without saving anything.
        DialogBox(if (isNew) "New staff member" else "Edit ${initial.name}", { editing.value = null }) {
            Field("Name", d.value.name, { d.value = d.value.copy(name = it) })
            Field("PIN (4 digits)", d.value.pin, { d.value = d.value.copy(pin = it) },
                numeric = true)
            // Turning on Admin leaves the other permission flags unchanged. Each flag is stored
            // separately.
            Toggle("Admin (everything)", d.value.isAdmin) { d.value = d.value.copy(isAdmin = it) }
            Toggle("Reports", d.value.canAccessReports) { d.value = d.value.copy(canAccessReports = it) }
            Toggle("Z report", d.value.canPrintZReport) { d.value = d.value.copy(canPrintZReport = it) }
            Toggle("Edit order amounts (delivery, discount, total)", d.value.canEditOrders) { d.value = d.value.copy(canEditOrders = it) }
            Toggle("Delete orders", d.value.canDeleteOrders) { d.value = d.value.copy(canDeleteOrders = it) }
            Toggle("Settings", d.value.canAccessSettings) { d.value = d.value.copy(canAccessSettings = it) }
            Toggle("Discounts", d.value.canApplyDiscount) { d.value = d.value.copy(canApplyDiscount = it) }
            Row(
                modifier = Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A new member has no saved id to delete.
                if (!isNew) {
                    BigButton("DELETE", C.red.copy(alpha = 0.5f), Modifier.weight(1f)) {
                        Db.shared.deleteStaff(initial.id); staffState.value = Db.shared.getStaff(); editing.value = null
                    }
                }
                // Saving needs a non-blank name and a 4-character PIN
                BigButton("SAVE", C.green, Modifier.weight(1f),
                    enabled = d.value.name.isNotBlank() && d.value.pin.length == 4) {
                    // Reload the list before closing so the row shows the saved values.
                    Db.shared.saveStaff(d.value); staffState.value = Db.shared.getStaff(); editing.value = null
                }
            }
        }
    }
}
