package com.ralsavio.touchpos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Category
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.ItemOption
import com.ralsavio.touchpos.data.MenuItem
import com.ralsavio.touchpos.data.OptionSetFull
import java.util.Locale

// ── Menu editor (Settings → Menu): categories, dishes and option sets, written to Db. ──

private val SWATCHES = listOf("#2196F3", "#4CAF50", "#FF9800", "#F44336", "#9C27B0", "#009688", "#795548", "#607D8B")
private val VAT_MODES = listOf("standard" to "Standard", "zero" to "Zero rated", "exempt" to "Exempt", "custom" to "Custom rate")

/** Tells the order screen's grid that the menu changed. */
internal fun bump() { App.menuVersion.value++ }

/** Saves the set's name, colour and availability; a new set (id null or 0) takes its new id. */
internal fun saveSet(setId: MutableState<Int?>, name: MutableState<String>, color: MutableState<String>, available: MutableState<Boolean>): Int {
    val id = Db.shared.saveOptionSet(setId.value ?: 0, name.value.trim(), color.value, available.value)
    setId.value = id
    return id
}

/** Re-reads the sets, and the options of the set being edited. */
internal fun reload(sets: MutableState<List<OptionSetFull>>, setId: MutableState<Int?>, options: MutableState<List<ItemOption>>) {
    sets.value = Db.shared.getOptionSets()
    options.value = sets.value.firstOrNull { it.id == setId.value }?.items ?: emptyList()
    bump()
}

internal fun price(v: Double): String = String.format(Locale.UK, "%.2f", v)

@Composable
fun MenuEditor() {
    var part by remember { mutableStateOf(SettingsPlace.menuPart) }
    Row(Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (p in listOf("Categories", "Dishes", "Option sets")) SmallButton(p.uppercase(), if (p == part) C.blue else C.slate) {
            part = p; SettingsPlace.menuPart = p
        }
    }
    when (part) {
        "Categories" -> CategoryEditor()
        "Option sets" -> OptionSetEditor()
        else -> DishEditor()
    }
}

@Composable
private fun Swatches(onPick: (String) -> Unit) {
    FlowRowCompat(SWATCHES.size) { i ->
        Box(Modifier.padding(3.dp).size(36.dp).clip(RoundedCornerShape(6.dp)).background(hex(SWATCHES[i]))
            .clickable(onClick = ColorPick(onPick, SWATCHES[i])))
    }
}

@Composable
private fun EditorColumn(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()), content = content)

@Composable
private fun ConfirmDelete(title: String, onDelete: () -> Unit, onCancel: () -> Unit) = AlertDialog(
    onDismissRequest = onCancel, title = { Text(title) },
    confirmButton = { TextButton(onClick = onDelete) { Text("DELETE", color = C.red) } },
    dismissButton = { TextButton(onClick = onCancel) { Text("CANCEL") } })

@Composable
private fun CategoryEditor() {
    val list = remember { mutableStateOf(Db.shared.getCategories()) }
    val edit = remember { mutableStateOf<Category?>(null) }
    SectionTitle("Categories")
    list.value.forEach { c ->
        Text(c.name, color = Color.White, fontSize = 16.sp, modifier = Modifier.fillMaxWidth()
            .clickable { edit.value = c }.padding(vertical = 10.dp))
    }
    SmallButton("+ ADD CATEGORY", C.blue) { edit.value = Category(0, "", SWATCHES[0], list.value.size) }
    edit.value?.let { e0 ->
        val e = remember(e0) { mutableStateOf(e0) }
        val confirmDelete = remember(e0) { mutableStateOf(false) }
        DialogBox(if (e0.id == 0) "New category" else "Edit ${e0.name}", { edit.value = null }) {
            EditorColumn {
                Field("Name", e.value.name, CategoryNameChange(e))
                Field("Colour", e.value.color, CategoryColorChange(e))
                Swatches(CategoryColorChange(e))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Field("Sort order", e.value.sortOrder.toString(), CategorySortOrderChange(e), Modifier.weight(1f), numeric = true)
                    Field("Row (0-9)", e.value.rowGroup.toString(), CategoryRowGroupChange(e), Modifier.weight(1f), numeric = true)
                }
                Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (e0.id != 0) BigButton("DELETE", C.red.copy(alpha = 0.5f), Modifier.weight(1f), onClick = CategoryConfirmDeleteOpen(confirmDelete))
                    BigButton("SAVE", C.green, Modifier.weight(1f), enabled = e.value.name.isNotBlank(), onClick = CategorySave(e, list, edit))
                }
            }
        }
        if (confirmDelete.value) ConfirmDelete("Delete category ${e0.name}?", CategoryDelete(e0, list, confirmDelete, edit), CategoryConfirmDeleteClose(confirmDelete))
    }
}

@Composable
private fun DishEditor() {
    val items = remember { mutableStateOf(Db.shared.getAllMenuItems()) }
    val cats = remember { Db.shared.getCategories() }
    val sets = remember { Db.shared.getOptionSets() }
    val edit = remember { mutableStateOf<MenuItem?>(null) }
    val currency = App.settings.value.currency
    SectionTitle("Dishes")
    items.value.forEach { m ->
        Row(Modifier.fillMaxWidth().clickable { edit.value = m }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(m.name, Modifier.weight(1f), color = if (m.isAvailable) Color.White else C.dim, fontSize = 16.sp)
            Text(m.categoryName, color = C.muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp))
            Text(money(currency, m.price), color = C.muted, fontSize = 15.sp)
        }
    }
    SmallButton("+ ADD DISH", C.blue) {
        val c = cats.firstOrNull()
        edit.value = MenuItem(0, "", 0.0, c?.id ?: 0, c?.name ?: "", "#4CAF50", true, items.value.size)
    }
    edit.value?.let { e0 ->
        val e = remember(e0) { mutableStateOf(e0) }
        val priceText = remember(e0) { mutableStateOf(if (e0.id == 0) "" else price(e0.price)) }
        val vatText = remember(e0) { mutableStateOf(if (e0.vatMode == "custom") price(e0.vatRate) else "") }
        val chosen = remember(e0) { mutableStateOf(Db.shared.getMenuItemOptionSetIds(e0.id).toSet()) }
        val confirmDelete = remember(e0) { mutableStateOf(false) }
        val p = priceText.value.toDoubleOrNull()
        DialogBox(if (e0.id == 0) "New dish" else "Edit ${e0.name}", { edit.value = null }, 640) {
            EditorColumn {
                Field("Name", e.value.name, DishNameChange(e))
                Field("Price ($currency)", priceText.value, DishPriceTextChange(priceText), numeric = true)
                SectionTitle("Category")
                FlowRowCompat(cats.size) { i -> CategoryButtonContent(cats, e)(i) }
                SectionTitle("VAT")
                FlowRowCompat(VAT_MODES.size) { i -> VatModeButtonContent(VAT_MODES, e)(i) }
                if (e.value.vatMode == "custom") Field("VAT rate %", vatText.value, { vatText.value = it.replace(",", ".") }, numeric = true)
                Toggle("Available", e.value.isAvailable, ItemAvailableSetter(e))
                Toggle("Track stock", e.value.trackStock, ItemTrackStockSetter(e))
                if (e.value.trackStock) Field("In stock", e.value.stockQty.toString(), ItemCountSetter(e), numeric = true)
                if (sets.isNotEmpty()) {
                    SectionTitle("Option sets")
                    FlowRowCompat(sets.size) { i -> DishSetChip(i, sets, chosen) }
                }
                Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (e0.id != 0) BigButton("DELETE", C.red.copy(alpha = 0.5f), Modifier.weight(1f), onClick = DishConfirmDeleteOpen(confirmDelete))
                    BigButton("SAVE", C.green, Modifier.weight(1f), enabled = e.value.name.isNotBlank() && p != null && e.value.categoryId != 0,
                        onClick = DishSave(e0, p, vatText.value.toDoubleOrNull(), e, chosen, items, edit))
                }
            }
        }
        if (confirmDelete.value) ConfirmDelete("Delete ${e0.name}?", DeleteDishAction(e0, items, confirmDelete, edit), DismissDeleteAction(confirmDelete))
    }
}

@Composable
private fun OptionSetEditor() {
    val sets = remember { mutableStateOf(Db.shared.getOptionSets()) }
    val editId = remember { mutableStateOf<Int?>(null) }
    val currency = App.settings.value.currency
    SectionTitle("Option sets")
    sets.value.forEach { os ->
        Text("${os.name}  (${os.items.size})", color = if (os.isAvailable) Color.White else C.dim, fontSize = 16.sp,
            modifier = Modifier.fillMaxWidth().clickable { editId.value = os.id }.padding(vertical = 10.dp))
    }
    SmallButton("+ ADD OPTION SET", C.blue) { editId.value = 0 }
    editId.value?.let { id0 ->
        val os0 = sets.value.firstOrNull { it.id == id0 }
        val setId = remember(id0) { mutableStateOf<Int?>(id0) }
        val name = remember(id0) { mutableStateOf(os0?.name ?: "") }
        val color = remember(id0) { mutableStateOf(os0?.color ?: "#2A2A4A") }
        val available = remember(id0) { mutableStateOf(os0?.isAvailable ?: true) }
        val options = remember(id0) { mutableStateOf(os0?.items ?: emptyList()) }
        val editingOpt = remember(id0) { mutableStateOf<ItemOption?>(null) }
        val optName = remember(id0) { mutableStateOf("") }
        val optPrice = remember(id0) { mutableStateOf("") }
        val confirmDelete = remember(id0) { mutableStateOf(false) }
        DialogBox(if (os0 == null) "New option set" else "Edit ${os0.name}", { editId.value = null }, 640) {
            EditorColumn {
                Field("Name", name.value, OptionNameChange(name))
                Field("Colour", color.value, OptionColorChange(color))
                Swatches(OptionColorChange(color))
                Toggle("Available", available.value, OptionAvailableChange(available))
                SectionTitle("Options")
                options.value.forEach { o ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(o.name + if (o.extraCharge > 0.0) "  +" + money(currency, o.extraCharge) else "",
                            Modifier.weight(1f).clickable(onClick = EditOptionAction(o, editingOpt, optName, optPrice)),
                            color = if (editingOpt.value == o) C.lightBlue else Color.White, fontSize = 15.sp)
                        SmallButton("REMOVE", C.red.copy(alpha = 0.5f), onClick = DeleteOptionAction(o, editingOpt, optName, optPrice, sets, setId, options))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Field("Option", optName.value, OptionNameInput(optName), Modifier.weight(2f))
                    Field("Extra ($currency)", optPrice.value, OptionPriceInput(optPrice), Modifier.weight(1f), numeric = true)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (name.value.isNotBlank() && optName.value.isNotBlank()) SmallButton(if (editingOpt.value == null) "ADD OPTION" else "UPDATE OPTION", C.blue,
                        onClick = SaveOptionAction(setId, name, color, available, editingOpt, optName, optPrice, options, sets))
                    if (editingOpt.value != null) SmallButton("CANCEL", C.slate, onClick = ClearOptionEditAction(editingOpt, optName, optPrice))
                }
                Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if ((setId.value ?: 0) != 0) BigButton("DELETE", C.red.copy(alpha = 0.5f), Modifier.weight(1f), onClick = ConfirmDeleteOpenAction(confirmDelete))
                    BigButton("SAVE", C.green, Modifier.weight(1f), enabled = name.value.isNotBlank(),
                        onClick = OptionSetSaveAction(setId, name, color, available, sets, options, editId))
                }
            }
        }
        if (confirmDelete.value) ConfirmDelete("Delete option set ${name.value}?", OptionSetDeleteAction(setId, confirmDelete, editId, sets), ConfirmDeleteCancelAction(confirmDelete))
    }
}
