/*
 * Builds a ReportRow from a string column, an int column and a double column.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal object TopItemRowMapper : (Cursor) -> ReportRow {
    override fun invoke(it: Cursor) = ReportRow(it.getString(0), it.getInt(1), it.getDouble(2))
}
