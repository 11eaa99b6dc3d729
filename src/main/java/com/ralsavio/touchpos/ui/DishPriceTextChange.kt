package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

/**
 * Replaces every comma, so "3,50" is stored as "3.50".
 */
internal fun DishPriceTextChange(priceTextState: MutableState<String>): (String) -> Unit = {
    // Accept a comma as decimal separator
    priceTextState.value = it.replace(",", ".")
}
