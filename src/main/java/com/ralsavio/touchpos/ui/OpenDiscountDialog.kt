/*
 * Opens the discount dialog by setting the shared dialog state to "discount".
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class OpenDiscountDialog(private val dialogDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        dialogDelegate.value = "discount" }
}
