/*
 * Turns a screen-opening callback into a no-argument action that opens Screen.VAT_REPORT.
 */
package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.Screen

internal class OpenVatReport(private val onOpen: (Screen) -> Unit) : () -> Unit {
    override fun invoke() = onOpen(Screen.VAT_REPORT)
}
