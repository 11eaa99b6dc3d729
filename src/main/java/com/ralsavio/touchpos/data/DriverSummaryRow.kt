/*
 * Maps five ordered columns (name, order count, then cash, card and unpaid totals) into the
 * DriverSummaryRow holder.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal val DriverSummaryRowMapper: (Cursor) -> DriverSummaryRow = { c -> DriverSummaryRow(c.getString(0), c.getInt(1), c.getDouble(2), c.getDouble(3), c.getDouble(4)) }

data class DriverSummaryRow(
    val name: String,
    val orders: Int,
    val cash: Double,
    val card: Double,
    val notPaid: Double
)
