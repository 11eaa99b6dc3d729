/*
 * Switches delivery on or off in the settings state.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.AppSettings

internal class DeliveryTypeToggle(
    private val typesOn: Int,
    private val s: MutableState<AppSettings>,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        // With typesOn at 1 or 0, a request to switch off is ignored.
        if (!on && typesOn <= 1) return   // keep at least one type switched on
        // copy keeps all other settings and swaps in a new object.
        s.value = s.value.copy(deliveryEnabled = on)
    }
}
