package com.ralsavio.touchpos.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ralsavio.touchpos.data.DeliveryArea
import com.ralsavio.touchpos.data.Driver
import com.ralsavio.touchpos.data.PosTable
import com.ralsavio.touchpos.data.Staff
import com.ralsavio.touchpos.net.LicenseStatus
import com.ralsavio.touchpos.update.UpdateState

// Small helpers that write values into, or read values from, the Compose state
// held by the settings sections.

internal fun setStaffSettingsStaff(state: MutableState<Staff>, staff: Staff) {
    state.value = staff
}

internal fun setStaffSettingsInnerStaff(state: MutableState<Staff>, staff: Staff) {
    state.value = staff
}

private fun setDriverSettingsDrivers(state: MutableState<List<Driver>>, list: List<Driver>) {
    // Compose only sees a change when a new value is assigned here. Changing the contents of a
    // list already held would not redraw readers, so callers pass a fresh list.
    state.value = list
}

internal fun setDriverSettingsFirstText(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setDriverSettingsSecondText(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setTableSettingsTables(state: MutableState<List<PosTable>>, list: List<PosTable>) {
    // A new list must be passed in. The state is not notified when the list it already holds is
    // mutated in place.
    state.value = list
}

private fun setTableSettingsText(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setTableSettingsTable(state: MutableState<PosTable>, table: PosTable) {
    state.value = table
}

internal fun setTableSettingsInnerTable(state: MutableState<PosTable>, table: PosTable) {
    state.value = table
}

internal fun setTableSettingsInnerFirstText(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setTableSettingsInnerSecondText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setAreaSettingsAreas(state: MutableState<List<DeliveryArea>>, list: List<DeliveryArea>) {
    state.value = list
}

internal fun setAreaSettingsFirstText(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setAreaSettingsSecondText(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setAreaSettingsThirdText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun ralsaVioSettingsLicenseStatus(state: State<LicenseStatus>): LicenseStatus {
    // Reading value during composition subscribes the calling composable, so it recomposes when
    // the license status changes.
    return state.value
}

internal fun setRalsaVioSettingsText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun appVersionRowUpdateState(state: State<UpdateState>): UpdateState {
    // Read during composition, this makes the caller recompose whenever the update state changes.
    return state.value
}

internal fun setBackupRowText(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setBackupRowUri(state: MutableState<Uri>, uri: Uri) {
    state.value = uri
}
