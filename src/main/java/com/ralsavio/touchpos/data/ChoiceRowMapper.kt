/*
 * Maps one choice row to its name and extra charge, read by column position.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal object ChoiceRowMapper : (Cursor) -> Map<String, Any?> {
    override fun invoke(it: Cursor) = mapOf("name" to it.getString(0), "extra_charge" to it.getDouble(1))
}
