/*
 * Copies each key-value row into the target map; a repeated key keeps its last value.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal class SettingsRowReader(private val target: MutableMap<String, String>) : (Cursor) -> Unit {
    override fun invoke(it: Cursor) {
        target[it.getString(0)] = it.getString(1)
    }
}
