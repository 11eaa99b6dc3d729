package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.MenuItem

internal class VatModeSelect(private val k: String, private val e: MutableState<MenuItem>) : () -> Unit {
    override fun invoke() {
        // "zero" and "exempt" modes also set the zero-VAT flag
        e.value = e.value.copy(vatMode = k, vatExempt = k == "zero" || k == "exempt")
    }
}
