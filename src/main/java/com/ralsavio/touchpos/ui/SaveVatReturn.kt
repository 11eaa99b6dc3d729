/*
 * Saves a VAT return in the background by parsing the rate and capital fields, sending them to
 * VatReturnApi.save under key, and applying the returned data or error to the state, with loading
 * raised around the call.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.net.VatReturnApi
import com.ralsavio.touchpos.net.VatReturnData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SaveVatReturn(
    private val scope: CoroutineScope,
    private val key: String,
    private val defaults: VatReturnData,
    private val title: String,
    private val loading: MutableState<Boolean>,
    private val rate: MutableState<String>,
    private val capVat: MutableState<String>,
    private val capNet: MutableState<String>,
    private val error: MutableState<String?>,
    private val data: MutableState<VatReturnData?>,
    private val saved: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Accepts a decimal comma as well as a decimal point
            fun String.parseAmount(): Double? = replace(",", ".").toDoubleOrNull()

            writeStateBoolean(loading, true)
            // Unparsable rate text falls back to defaults.flatRate, so "5,5" gives 5.5 but "abc"
            // gives the default.
            val r = readVatReturnRate(rate).parseAmount() ?: defaults.flatRate
            // Unparsable capital VAT or net text is sent as 0.0.
            val cv = readVatReturnCapVat(capVat).parseAmount() ?: 0.0
            val cn = readVatReturnCapNet(capNet).parseAmount() ?: 0.0
            val (newData, verror) = VatReturnApi.save(key, r, cv, cn)
            applyVatReturn(error, data, rate, capVat, capNet, newData to verror)
            // The saved message appears only when save returned no error.
            if (verror == null) {
                saved.setVatReturnSaved("Saved for $title")
            }
            writeStateBoolean(loading, false)
        }
    }
}
