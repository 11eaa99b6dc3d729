/*
 * Invoking it passes Screen.DISPATCH to the supplied onOpen callback for navigation.
 */
package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.Screen

internal class StartDispatchAction(private val onOpen: (Screen) -> Unit) : () -> Unit {
    override fun invoke() = onOpen(Screen.DISPATCH)
}
