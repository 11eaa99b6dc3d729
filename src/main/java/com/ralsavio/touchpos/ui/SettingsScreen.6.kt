package com.ralsavio.touchpos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.PosTable
import com.ralsavio.touchpos.data.TableStatus

@Composable
private fun TableSettings() {
    // A snapshot of the table list that does not follow later changes in Db, so every save or
    // delete below reads Db.shared.tables again to redraw.
    var tables by remember { mutableStateOf(Db.shared.tables) }
    var addName by remember { mutableStateOf("") }
    var edit by remember { mutableStateOf<PosTable?>(null) }

    SectionTitle("Tables")
    Text("Tap a table to rename it, move it on the floor plan or free it. Row and column set where it appears on the floor plan (0 = first).",
        color = C.muted, fontSize = 13.sp)
    Spacer(Modifier.height(8.dp))
    FlowRowCompat(tables.size) { i ->
        val t = tables[i]
        Column(Modifier.padding(end = 8.dp, bottom = 8.dp).width(120.dp).clip(RoundedCornerShape(8.dp))
            .background(C.card).clickable { edit = t }.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(t.name, color = Color.White, fontWeight = FontWeight.Bold)
            Text("Row ${t.gridRow} · Col ${t.gridColumn}", color = C.muted, fontSize = 11.sp)
            Text(t.status.label, color = Color(t.status.color), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
        Field("New table name", addName, { addName = it }, Modifier.width(if (isPhone()) 200.dp else 240.dp))
        SmallButton("ADD", C.blue) {
            if (addName.isNotBlank()) {
                // New tables fill the floor plan four to a row.
                val size = tables.size
                // The slot comes from the current count, not from free positions: with 5 tables
                // the new one gets row 5 / 4 = 1 and column 5 % 4 = 1.
                Db.shared.saveTable(PosTable(0, addName.trim(), TableStatus.FREE, 0, size / 4, size % 4))
                addName = ""; tables = Db.shared.tables
            }
        }
    }

    // The drafts are keyed on the table being edited, so opening a different table starts from its
    // stored values, and nothing is written until SAVE.
    edit?.let { original ->
        var t by remember(original) { mutableStateOf(original) }
        // Row and column are edited as raw text.
        var rowText by remember(original) { mutableStateOf(original.gridRow.toString()) }
        var colText by remember(original) { mutableStateOf(original.gridColumn.toString()) }
        var confirmDelete by remember(original) { mutableStateOf(false) }
        // Dismissing the dialog drops every unsaved change, including a pending MARK AS FREE.
        DialogBox("Table ${original.name}", { edit = null }, 560) {
            Field("Name", t.name, { t = t.copy(name = it) })
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Field("Row", rowText, { rowText = it }, Modifier.weight(1f), numeric = true)
                Field("Column", colText, { colText = it }, Modifier.weight(1f), numeric = true)
            }
            if (original.status != TableStatus.FREE) {
                Spacer(Modifier.height(10.dp))
                SmallButton("MARK AS FREE", C.green) { t = t.copy(status = TableStatus.FREE) }
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                BigButton("SAVE", C.green, Modifier.weight(1f), enabled = t.name.isNotBlank() && rowText.isNotEmpty() && colText.isNotEmpty()) {
                    // Text that does not parse as an Int, such as a number too large for one, is
                    // stored as 0. The name is saved untrimmed.
                    Db.shared.saveTable(t.copy(gridRow = rowText.toIntOrNull() ?: 0, gridColumn = colText.toIntOrNull() ?: 0))
                    tables = Db.shared.tables; edit = null
                }
                BigButton("DELETE", C.red, Modifier.weight(1f)) { confirmDelete = true }
            }
        }
        if (confirmDelete) {
            // The confirm button deletes the table as stored, not the draft, and closes both
            // dialogs. Cancel leaves the edit dialog open.
            AlertDialog(
                onDismissRequest = { confirmDelete = false },
                confirmButton = { TextButton(onClick = { Db.shared.deleteTable(original); tables = Db.shared.tables; confirmDelete = false; edit = null }) { Text("Delete") } },
                dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
                title = { Text("Delete table ${original.name}?") }
            )
        }
    }
}
