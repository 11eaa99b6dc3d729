package com.ralsavio.touchpos.data

import android.database.Cursor

/**
 * Column 20 is passed as the unnamed third argument. A null or empty void time means not voided.
 * Table number and prep time are checked with isNull because getInt cannot report null.
 */
internal val OrderMapper: (Cursor) -> Order = { c ->
    Order(
        id = c.getInt(0), dailyNumber = c.getInt(1), c.getInt(20), orderTime = Db.parse(c.getString(2)),
        voidedAt = c.getString(3)?.takeIf { it.isNotEmpty() }?.let { Db.parse(it) },
        type = OrderType.of(c.getInt(4)), customerName = c.getString(5).orEmpty(),
        tableNumber = if (c.isNull(6)) null else c.getInt(6),
        address = c.getString(7).orEmpty(), phone = c.getString(8).orEmpty(),
        postcode = c.getString(9).orEmpty(), distanceKm = c.getDouble(10),
        deliveryZone = c.getString(11).orEmpty(), deliveryCost = c.getDouble(12),
        vatRate = c.getDouble(13), vatAmount = c.getDouble(14),
        payment = PaymentMethod.of(c.getInt(15)), status = OrderStatus.of(c.getInt(16)),
        prepTime = if (c.isNull(17)) null else c.getInt(17),
        notes = c.getString(18).orEmpty(), driverName = c.getString(19).orEmpty()
    )
}
