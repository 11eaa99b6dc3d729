/*
 * One stateless object to pass wherever a no-argument callback must do nothing.
 */
package com.ralsavio.touchpos.ui

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
