/*
 * Callback that forwards each invocation to the given onClose function.
 */
package com.ralsavio.touchpos.ui

internal class DriverListCloseAction(private val onClose: () -> Unit) : Function0<Unit> {
    override fun invoke() = onClose()
}
