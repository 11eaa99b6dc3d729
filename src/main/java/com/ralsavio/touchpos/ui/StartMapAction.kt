/*
 * Invoking it passes Screen.MAP to the supplied onOpen callback for navigation.
 */
package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.Screen

internal class StartMapAction(private val onOpen: (Screen) -> Unit) : () -> Unit {
    override fun invoke() = onOpen(Screen.MAP)
}
