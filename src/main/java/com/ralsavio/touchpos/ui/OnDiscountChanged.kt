/*
 * A one-argument callback that writes each new text value straight into the shared discount state.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

private class OnDiscountChanged(private val discount: MutableState<String>) : Function1<String, kotlin.Unit> {
    override fun invoke(it: String) {
        discount.value = it
    }
}
