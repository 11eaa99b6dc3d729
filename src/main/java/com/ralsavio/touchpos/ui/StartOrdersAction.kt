/*
 * Invoking it passes Screen.ORDERS to the supplied onOpen callback for navigation.
 */
package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.Screen

internal class StartOrdersAction(private val onOpen: (Screen) -> Unit) : () -> Unit {
    override fun invoke() = onOpen(Screen.ORDERS)
}
