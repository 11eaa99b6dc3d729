/*
 * Turns a screen-opening callback into a no-argument action that opens Screen.VAT_RETURN.
 */
package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.Screen

internal class OpenVatReturn(private val onOpen: (Screen) -> Unit) : () -> Unit {
    override fun invoke() = onOpen(Screen.VAT_RETURN)
}
