/*
 * Edits the tendered-amount text in response to one keypad key.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class KeypadAction(private val key: String, private val tenderedDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // ⌫ drops the last character and leaves empty text unchanged; a second '.' is ignored; any
        // other key is appended, so '12' then '.' gives '12.'.
        tenderedDelegate.value = when (key) { "⌫" -> tenderedDelegate.value.dropLast(1); "." -> if (tenderedDelegate.value.contains(".")) tenderedDelegate.value else "${tenderedDelegate.value}."; else -> tenderedDelegate.value + key } }
}
