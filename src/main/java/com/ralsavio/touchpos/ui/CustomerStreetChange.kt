package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Customer
import java.util.Locale

class CustomerStreetChange(
    private val onChange: (Customer) -> Unit,
    private val c: Customer,
    private val showStreetsDelegate: MutableState<Boolean>,
) : (String) -> Unit {

    /**
     * The street list is shown first, then the street is stored in upper case.
     */
    override fun invoke(it: String) {
        showStreetsDelegate.value = true
        // Example: typing "main st" stores "MAIN ST"; other fields keep the captured values.
        onChange(c.copy(street = it.uppercase(Locale.ROOT)))
    }
}
