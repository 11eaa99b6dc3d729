/*
 * Opens the payment dialog by setting the shared dialog state to "pay".
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class OpenPayDialog(private val dialogDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        dialogDelegate.value = "pay" }
}
