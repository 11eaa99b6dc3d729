package com.ralsavio.touchpos.ui

/**
 * Default value is false.
 */
private object LocalPhoneDefault : () -> Boolean {
    override fun invoke(): Boolean = false
}
