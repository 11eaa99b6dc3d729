/*
 * Builds a PosTable from a row, converting the column 2 code through TableStatus.of.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal object TableRowMapper : (Cursor) -> PosTable {
    override fun invoke(it: Cursor) = PosTable(it.getInt(0), it.getString(1), TableStatus.of(it.getInt(2)),
        it.getInt(3), it.getInt(4), it.getInt(5))
}
