/*
 * Raises the flag that shows the driver picker when clicked.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class OrdersScreenPickDriverClick(private val pickDriver: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        pickDriver.value = true
    }
}
