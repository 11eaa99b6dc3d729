package com.ralsavio.touchpos.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.DeliveryArea

// Postcode-area settings: the saved areas with remove buttons, and a form to add a new area.
@Composable
private fun AreaSettings(currency: String) {
    // This is a snapshot of the database list, so every add or remove must reassign it to redraw
    // the rows.
    var areas by remember { mutableStateOf(Db.shared.deliveryAreas) }
    var name by remember { mutableStateOf("") }
    var prefix by remember { mutableStateOf("") }
    var charge by remember { mutableStateOf("") }

    SectionTitle("Postcode areas")
    areas.forEach { area ->
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${area.name}  ·  ${area.postcodePrefix}  ·  ${money(currency, area.charge)}", Modifier.weight(1f), color = Color.White)
            SmallButton("REMOVE", C.red.copy(alpha = 0.5f)) { Db.shared.deleteDeliveryArea(area.id); areas = Db.shared.deliveryAreas }
        }
    }
    FormRow(floatArrayOf(1f, 1f, 1f)) {
        Field("Area name", name, { name = it }, w = it[0])
        // Input is upper-cased as typed, so "ls1" is stored as "LS1".
        Field("Postcode starts with", prefix, { prefix = it.uppercase() }, w = it[1])
        Field("Charge", charge, { charge = it }, it[2], true)
    }
    Spacer(Modifier.height(8.dp))
    Row {
        SmallButton("ADD AREA", C.blue) {
            val c = charge.toDoubleOrNull()
            // Invalid input is dropped silently and the fields are kept, so a charge of "abc" or a
            // blank name saves nothing.
            if (name.isBlank() || prefix.isBlank() || c == null) return@SmallButton
            Db.shared.saveDeliveryArea(DeliveryArea(0, name.trim(), prefix.trim(), c))
            // The fields are cleared only after a successful save.
            name = ""; prefix = ""; charge = ""; areas = Db.shared.deliveryAreas
        }
    }
}
