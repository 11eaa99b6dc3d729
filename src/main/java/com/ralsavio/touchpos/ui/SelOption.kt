/*
 * Wraps one item option with Compose-observable choice flags and derives the label used for that
 * choice.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralsavio.touchpos.data.ItemOption
import java.util.Locale

/** One option choice in the option picker. */
class SelOption(val option: ItemOption) {
    var selected by mutableStateOf(false)
    var isNo by mutableStateOf(false)
    var isFree by mutableStateOf(false)

    /**
     * Flags are checked in order, so NO beats free, and only an unflagged option with a positive
     * charge shows its price, such as "+£1.50".
     */
    val display: String
        get() = when {
            isNo -> "NO ${option.name}"
            isFree -> option.name
            option.extraCharge > 0 -> "${option.name}  +£${"%.2f".format(Locale.UK, option.extraCharge)}"
            else -> option.name
        }
}
