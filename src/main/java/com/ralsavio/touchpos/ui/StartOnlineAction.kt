/*
 * Invoking it passes Screen.ONLINE to the supplied onOpen callback for navigation.
 */
package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.Screen

internal class StartOnlineAction(private val onOpen: (Screen) -> Unit) : () -> Unit {
    override fun invoke() = onOpen(Screen.ONLINE)
}
