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

/**
 * Draws the button for category i; it turns blue when the edited item's categoryId matches, and
 * throws if i is outside cats.
 */
internal class CategoryButtonContent(private val cats: List<Category>, private val e: MutableState<MenuItem>) {
    @Composable operator fun invoke(i: Int) = run {
        val c = cats[i]
        Box(Modifier.padding(3.dp)) { SmallButton(
            c.name,
            if (c.id == e.value.categoryId) C.blue else C.slate,
            onClick = DishCategorySelect(c, e)
        ) }
    }
}

/**
 * Empty or non-numeric text leaves the row group unchanged; "12" stores 9, "-3" stores 0.
 */
internal fun CategoryCodeChange(eState: MutableState<Category>): (String) -> Unit = { t ->
    // Non-numeric input is ignored; the value is kept within 0..9
    t.toIntOrNull()?.let { eState.value = eState.value.copy(rowGroup = it.coerceIn(0, 9)) }
}

/**
 * Dismisses the confirmation without touching the database or the edit state.
 */
internal fun CategoryConfirmDeleteClose(confirmDeleteState: MutableState<Boolean>): () -> Unit = {
    confirmDeleteState.value = false
}

/**
 * Only raises the confirmation flag; nothing is deleted until CategoryDelete runs.
 */
internal fun CategoryConfirmDeleteOpen(confirmDeleteState: MutableState<Boolean>): () -> Unit = {
    confirmDeleteState.value = true
}

/**
 * Deletes by the id of the category as first opened, ignoring unsaved edits, then refreshes the
 * list and closes the dialog and editor.
 */
internal fun CategoryDelete(e0: Category, listState: MutableState<List<Category>>, confirmDeleteState: MutableState<Boolean>, editState: MutableState<Category?>): () -> Unit = {
    Db.shared.deleteCategory(e0.id)
    listState.value = Db.shared.getCategories()
    bump()
    confirmDeleteState.value = false
    editState.value = null
}

/**
 * Returns a handler that stores the text untrimmed while typing; trimming happens only on save.
 */
internal fun CategoryNameChange(eState: MutableState<Category>): (String) -> Unit = {
    eState.value = eState.value.copy(name = it)
}

/**
 * Writes the typed text into the category's color field, not a separate note field.
 */
internal fun CategoryNoteChange(eState: MutableState<Category>): (String) -> Unit = {
    eState.value = eState.value.copy(color = it)
}

/**
 * Trims the name before saving, reloads the list from the database, then clears the edit state to
 * close the editor.
 */
internal fun CategorySave(eState: MutableState<Category>, listState: MutableState<List<Category>>, editState: MutableState<Category?>): () -> Unit = {
    Db.shared.saveCategory(eState.value.copy(name = eState.value.name.trim()))
    listState.value = Db.shared.getCategories()
    bump()
    editState.value = null
}

/**
 * Empty or non-numeric text is ignored; any integer, including negatives, is stored unbounded.
 */
internal fun CategorySortOrderChange(eState: MutableState<Category>): (String) -> Unit = { t ->
    t.toIntOrNull()?.let { eState.value = eState.value.copy(sortOrder = it) }
}

/**
 * Captures the color c now, so each swatch gets its own handler.
 */
internal fun ColorPick(onPick: (String) -> Unit, c: String): () -> Unit = {
    onPick(c)
}

/**
 * Sets the category id and name together so both stay consistent.
 */
internal fun DishCategorySelect(c: Category, eState: MutableState<MenuItem>): () -> Unit = {
    eState.value = eState.value.copy(categoryId = c.id, categoryName = c.name)
}

/**
 * Only raises the confirmation flag; deletion happens in a separate handler.
 */
internal fun DishConfirmDeleteOpen(confirmDeleteState: MutableState<Boolean>): () -> Unit = {
    confirmDeleteState.value = true
}

/**
 * Stores the name as typed; DishSave trims leading and trailing whitespace.
 */
internal fun DishNameChange(eState: MutableState<MenuItem>): (String) -> Unit = {
    eState.value = eState.value.copy(name = it)
}

/**
 * Replaces every comma, so "3,50" is stored as "3.50".
 */
internal fun DishPriceTextChange(priceTextState: MutableState<String>): (String) -> Unit = {
    // Accept a comma as decimal separator
    priceTextState.value = it.replace(",", ".")
}

/**
 * Throws if p is null, so callers must pass a parsed price. New items (id 0) skip the stock
 * lookup. The VAT rate is kept only for "custom" mode, and a null rate becomes 0.0.
 */
internal fun DishSave(e0: MenuItem, p: Double?, vatRate: Double?, eState: MutableState<MenuItem>, chosenState: MutableState<Set<Int>>, itemsState: MutableState<List<MenuItem>>, editState: MutableState<MenuItem?>): () -> Unit = {
    // If the stock quantity was not edited, keep the current stock from the database
    val stockInfo = if (eState.value.stockQty == e0.stockQty && e0.id != 0) Db.shared.stockInfo(e0.id) else null
    val qty = stockInfo?.second ?: eState.value.stockQty
    val id = Db.shared.saveMenuItem(
        eState.value.copy(
            name = eState.value.name.trim(),
            price = p!!,
            stockQty = qty,
            vatRate = if (eState.value.vatMode == "custom") vatRate ?: 0.0 else 0.0
        )
    )
    Db.shared.setMenuItemOptionSets(id, chosenState.value.toList())
    itemsState.value = Db.shared.getAllMenuItems()
    bump()
    editState.value = null
}

@Composable
private fun DishSetChip(index: Int, sets: List<OptionSetFull>, chosen: MutableState<Set<Int>>) {
    // index must be a valid position in sets, or the lookup throws.
    val os = sets[index]
    // Green when this set's id is in chosen; the toggle gets the same flag.
    val isOn = chosen.value.contains(os.id)
    Box(Modifier.padding(3.dp), contentAlignment = Alignment.TopStart) {
        SmallButton(
            "${os.name}  (${os.items.size})",
            if (isOn) C.green else C.slate,
            onClick = OptionSetToggle(isOn, os, chosen),
        )
    }
}

private class DeleteDishAction(
    private val item: MenuItem,
    private val items: MutableState<List<MenuItem>>,
    private val confirmDelete: MutableState<Boolean>,
    private val edit: MutableState<MenuItem?>
) : Function0<Unit> {
    override fun invoke() {
        Db.shared.deleteMenuItem(item.id)
        // Re-read dishes after the delete so the list matches the database.
        items.value = Db.shared.getAllMenuItems()
        bump()
        // The edited dish no longer exists.
        confirmDelete.value = false; edit.value = null
    }
}

internal class OptionSetToggle(
    private val on: Boolean,
    private val st: OptionSetFull,
    private val chosen: MutableState<Set<Int>>
) : () -> Unit {
    override fun invoke() {
        // on is the state before the tap: true removes st.id, false adds it.
        chosen.value = if (on) chosen.value - st.id else chosen.value + st.id
    }
}

internal class VatModeButtonContent(private val vatModes: List<Pair<String, String>>, private val e: MutableState<MenuItem>) {
    @Composable operator fun invoke(i: Int) = run {
        // Each pair is key then label; only the key is compared and stored.
        val (k, l) = vatModes[i]
        // remember keeps one VatModeSelect per state and key across recompositions instead of
        // building a new one each time.
        Box(Modifier.padding(end = 6.dp, bottom = 6.dp)) { SmallButton(
            l,
            if (e.value.vatMode == k) C.blue else C.slate,
            onClick = remember(e, k) { VatModeSelect(k, e) }
        ) }
    }
}

internal class VatModeSelect(private val k: String, private val e: MutableState<MenuItem>) : () -> Unit {
    override fun invoke() {
        // "zero" and "exempt" modes also set the zero-VAT flag
        e.value = e.value.copy(vatMode = k, vatExempt = k == "zero" || k == "exempt")
    }
}

internal class ItemCountSetter(private val e: MutableState<MenuItem>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Non-numeric or out-of-range text, e.g. "3a", leaves stockQty unchanged.
        val n = it.toIntOrNull() ?: return
        e.value = e.value.copy(stockQty = n)
    }
}

internal class ItemFirstFlagSetter(private val e: MutableState<MenuItem>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Assigns a new copy because MutableState only notifies on assignment, not on in-place
        // changes.
        e.value = e.value.copy(isAvailable = it )
    }
}

internal class ItemNameSetter(private val e: MutableState<MenuItem>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Text is stored as typed; no trimming or length check happens here.
        e.value = e.value.copy(name = it)
    }
}

internal class ItemSecondFlagSetter(private val e: MutableState<MenuItem>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Only trackStock changes; the copy keeps every other field of the item.
        e.value = e.value.copy(trackStock = it )
    }
}

/**
 * Drops the confirmation flag without touching the database or edit selection.
 */
private class ConfirmDeleteCancelAction(
    private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = false
    }
}

/**
 * Only raises the confirmation flag; deletion waits for the delete action.
 */
private class ConfirmDeleteOpenAction(
    private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = true
    }
}

/**
 * Cancels the delete confirmation; nothing is removed from the database.
 */
private class DismissDeleteAction(
    private val confirmDelete: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        confirmDelete.value = false
    }
}

private class SaveOptionSetAction(
    private val setId: MutableState<Int?>,
    private val name: MutableState<String>,
    private val color: MutableState<String>,
    private val available: MutableState<Boolean>,
    private val editingOpt: MutableState<ItemOption?>,
    private val optName: MutableState<String>,
    private val optPrice: MutableState<String>,
    private val options: MutableState<List<ItemOption>>,
    private val sets: MutableState<List<OptionSetFull>>
) : Function0<Unit> {
    override fun invoke() {
        // Save the set first; the option is stored under the returned id.
        val sid = saveSet(setId, name, color, available)
        val eo = editingOpt.value
        // Id 0 adds a new option at the end; an edited option keeps its position. An unparsable
        // price saves as 0.0.
        Db.shared.saveOptionSetItem(
            eo?.id ?: 0, sid, optName.value.trim(),
            optPrice.value.toDoubleOrNull() ?: 0.0,
            if (eo != null) options.value.indexOf(eo) else options.value.size
        )
        optName.value = ""; optPrice.value = ""; editingOpt.value = null
        reload(sets, setId, options)
    }
}

private class OptionSetSaveAction(
    private val setId: MutableState<Int?>,
    private val name: MutableState<String>,
    private val color: MutableState<String>,
    private val available: MutableState<Boolean>,
    private val sets: MutableState<List<OptionSetFull>>,
    private val options: MutableState<List<ItemOption>>,
    private val editId: MutableState<Int?>,
) : () -> Unit {
    /**
     * Order matters: the set is saved before reload reads it back, and editId is cleared only
     * after both.
     */
    override fun invoke() {
        saveSet(setId, name, color, available)
        reload(sets, setId, options)
        editId.value = null
    }
}

private class OptionSetDeleteAction(
    private val setId: MutableState<Int?>,
    private val confirmDelete: MutableState<Boolean>,
    private val editId: MutableState<Int?>,
    private val sets: MutableState<List<OptionSetFull>>,
) : () -> Unit {
    override fun invoke() {
        Db.shared.deleteOptionSet(setId.value ?: 0)
        // The confirmation flag and edit selection are reset before the list is refreshed.
        confirmDelete.value = false
        editId.value = null
        // Re-read only after the delete, so the list reflects it.
        sets.value = Db.shared.getOptionSets()
        bump()
    }
}

/**
 * Deletes one option at once; there is no confirmation step here.
 */
private class DeleteOptionAction(
    private val eo: ItemOption,
    private val editingOpt: MutableState<ItemOption?>,
    private val optName: MutableState<String>,
    private val optPrice: MutableState<String>,
    private val sets: MutableState<List<OptionSetFull>>,
    private val setId: MutableState<Int?>,
    private val options: MutableState<List<ItemOption>>
) : Function0<Unit> {
    override fun invoke() {
        Db.shared.deleteOptionSetItem(eo.id)
        // Clear the form so a later save cannot target the removed option's id.
        editingOpt.value = null; optName.value = ""; optPrice.value = ""
        reload(sets, setId, options)
    }
}

/**
 * Loads an option into the form; the next save updates it instead of adding one.
 */
private class EditOptionAction(
    private val o: ItemOption,
    private val editingOpt: MutableState<ItemOption?>,
    private val optName: MutableState<String>,
    private val optPrice: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        editingOpt.value = o; optName.value = o.name
        // No extra charge leaves the price field empty
        optPrice.value = if (o.extraCharge > 0.0) price(o.extraCharge) else ""
    }
}

/**
 * Cancels editing, so the next save adds a new option rather than updating one.
 */
private class ClearOptionEditAction(
    private val editingOpt: MutableState<ItemOption?>,
    private val optName: MutableState<String>,
    private val optPrice: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        editingOpt.value = null; optName.value = ""; optPrice.value = ""
    }
}

/**
 * Only updates state; this does not touch the database.
 */
private class OptionAvailableChange(
    private val available: MutableState<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        available.value = it
    }
}

/**
 * Stores the colour string as typed, with no validation here.
 */
private class OptionColorChange(
    private val color: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        color.value = it
    }
}

/**
 * Stores every edit to the set name as typed, untrimmed.
 */
private class OptionNameChange(
    private val name: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        name.value = it
    }
}

/**
 * Kept as typed; trimming happens only when the option is saved.
 */
private class OptionNameInput(
    private val optName: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        optName.value = it
    }
}

/**
 * Other characters are kept; text that fails to parse saves as zero charge.
 */
private class OptionPriceInput(
    private val optPrice: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        // Accept a comma as decimal separator
        optPrice.value = it.replace(",", ".")
    }
}

// ── Menu editor (Settings → Menu): categories, dishes and option sets, written to Db. ──

private val SWATCHES = listOf("#2196F3", "#4CAF50", "#FF9800", "#F44336", "#9C27B0", "#009688", "#795548", "#607D8B")
private val VAT_MODES = listOf("standard" to "Standard", "zero" to "Zero rated", "exempt" to "Exempt", "custom" to "Custom rate")

/** Tells the order screen's grid that the menu changed. */
private fun bump() { App.menuVersion.value++ }

/** Saves the set's name, colour and availability; a new set (id null or 0) takes its new id. */
private fun saveSet(setId: MutableState<Int?>, name: MutableState<String>, color: MutableState<String>, available: MutableState<Boolean>): Int {
    val id = Db.shared.saveOptionSet(setId.value ?: 0, name.value.trim(), color.value, available.value)
    setId.value = id
    return id
}

/** Re-reads the sets, and the options of the set being edited. */
private fun reload(sets: MutableState<List<OptionSetFull>>, setId: MutableState<Int?>, options: MutableState<List<ItemOption>>) {
    sets.value = Db.shared.getOptionSets()
    options.value = sets.value.firstOrNull { it.id == setId.value }?.items ?: emptyList()
    bump()
}

private fun price(v: Double): String = String.format(Locale.UK, "%.2f", v)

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
                Field("Colour", e.value.color, CategoryNoteChange(e))
                Swatches(CategoryNoteChange(e))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Field("Sort order", e.value.sortOrder.toString(), CategorySortOrderChange(e), Modifier.weight(1f), numeric = true)
                    Field("Row (0-9)", e.value.rowGroup.toString(), CategoryCodeChange(e), Modifier.weight(1f), numeric = true)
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
                Toggle("Available", e.value.isAvailable, ItemFirstFlagSetter(e))
                Toggle("Track stock", e.value.trackStock, ItemSecondFlagSetter(e))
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
                        onClick = SaveOptionSetAction(setId, name, color, available, editingOpt, optName, optPrice, options, sets))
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
