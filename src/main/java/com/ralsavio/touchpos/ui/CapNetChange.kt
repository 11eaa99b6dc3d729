/*
 * Forwards each edited capital net text to capNet through setVatReturnCapNet.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

class CapNetChange(private val capNet: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        capNet.setVatReturnCapNet(it)
    }
}
