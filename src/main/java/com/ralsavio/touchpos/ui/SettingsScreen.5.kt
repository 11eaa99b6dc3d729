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
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.Driver

@Composable
private fun DriverSettings() {
    // A snapshot of the stored drivers that is not observed, so every write below must reassign it
    // or the screen shows a stale list.
    var list by remember { mutableStateOf(Db.shared.drivers) }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    SectionTitle("Drivers")
    list.forEach { d ->
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight takes the leftover width, pushing the button to the row's end.
            Text(d.display, color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f))
            SmallButton("REMOVE", C.red.copy(alpha = 0.5f)) { Db.shared.deleteDriver(d.id); list = Db.shared.drivers }
        }
    }
    // Name and phone share the row equally; the row hands back one modifier per weight.
    FormRow(floatArrayOf(1f, 1f)) { m ->
        Field("Name", name, { name = it }, m[0])
        Field("Phone", phone, { phone = it }, m[1])
    }
    Spacer(Modifier.height(8.dp))
    // Blank names are ignored, but the phone may be empty. The fields are cleared and the list
    // re-read only after a save.
    Row { SmallButton("ADD DRIVER", C.blue) { if (name.isNotBlank()) { Db.shared.saveDriver(Driver(0, name.trim(), phone.trim())); name = ""; phone = ""; list = Db.shared.drivers } } }
}
