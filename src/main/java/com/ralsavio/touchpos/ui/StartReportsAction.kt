/*
 * Invoking it passes Screen.REPORTS to the supplied onOpen callback for navigation.
 */
package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.Screen

internal class StartReportsAction(private val onOpen: (Screen) -> Unit) : () -> Unit {
    override fun invoke() = onOpen(Screen.REPORTS)
}
