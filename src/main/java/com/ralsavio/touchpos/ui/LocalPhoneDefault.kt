package com.ralsavio.touchpos.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Default value is false.
 */
private object LocalPhoneDefault : () -> Boolean {
    override fun invoke(): Boolean = false
}

/** True on a phone (MainActivity provides it); tablets and anything unprovided get the default. */
val LocalPhone = staticCompositionLocalOf(LocalPhoneDefault)

@Composable
fun isPhone(): Boolean = LocalPhone.current
