/*
 * Assigns each row's column 1 total to zero when column 0 reads "zero", and to exempt otherwise,
 * overwriting rather than adding.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor
import kotlin.jvm.internal.Ref

internal class QuarterlyTotalsRowReader(
    private val zero: Ref.DoubleRef,
    private val exempt: Ref.DoubleRef,
) : (Cursor) -> Unit {
    override fun invoke(it: Cursor) {
        val total = it.getDouble(1)
        (if (it.getString(0) == "zero") zero else exempt).element = total
    }
}
