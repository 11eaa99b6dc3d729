/*
 * Draws the flat-rate and capital-items inputs plus a save button, with each input reading and
 * writing its own mutable state. The button receives a SaveVatReturn handler built from those same
 * states, the return data, key and title, so a save uses whatever the fields currently hold. While
 * loadingState is true, the button shows SAVING… and is disabled.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralsavio.touchpos.net.VatReturnData
import kotlinx.coroutines.CoroutineScope

internal class VatReturnFields(
    private val phone: Boolean,
    private val rateState: MutableState<String>,
    private val capVatState: MutableState<String>,
    private val capNetState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val key: String,
    private val d: VatReturnData,
    private val title: String,
    private val errorState: MutableState<String?>,
    private val dataState: MutableState<VatReturnData?>,
    private val savedState: MutableState<String>,
) {
    /**
     * fm needs at least three modifiers, used in order for the three fields; a shorter list throws
     * IndexOutOfBoundsException.
     */
    @Composable operator fun invoke(fm: List<Modifier>) {
        Field("Flat rate %", rateState.value, remember { { v: String -> rateState.value = v } }, fm[0], true)
        Field("Capital items VAT £", capVatState.value, remember { { v: String -> capVatState.value = v } }, fm[1], true)
        Field("Capital items net £", capNetState.value, remember { { v: String -> capNetState.value = v } }, fm[2], true)
        // On phones the button spans the full width; otherwise it is fixed at 120dp.
        BigButton(if (loadingState.value) "SAVING…" else "SAVE", hex("#43A047"), if (phone) Modifier.fillMaxWidth() else Modifier.width(120.dp), !loadingState.value, onClick = SaveVatReturn(scope, key, d, title, loadingState, rateState, capVatState, capNetState, errorState, dataState, savedState))
    }
}
