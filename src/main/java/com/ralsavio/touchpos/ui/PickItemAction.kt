/*
 * Passes its fixed item string to the onPick callback when invoked.
 */
package com.ralsavio.touchpos.ui

internal class PickItemAction(private val onPick: (String) -> Unit, private val item: String) : () -> Unit {
    override fun invoke() {
        onPick(item) }
}
