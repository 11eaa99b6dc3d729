package com.ralsavio.touchpos.data

import android.database.Cursor

/**
 * Reads the columns of Db.getFullOrder's query. CustomerId and DriverId come back null when their
 * columns are NULL; an empty completion time means not completed.
 */
internal val OrderMapper: (Cursor) -> Order = { c ->
    Order(c.getInt(0), c.getInt(1), createdAt = Db.parse(c.getString(2)),
        completedAt = c.getString(3)?.takeIf { it.isNotEmpty() }?.let { Db.parse(it) },
        orderType = OrderType.of(c.getInt(4)), tableNumber = c.getString(5) ?: "", customerId = c.getInt(6).takeIf { !c.isNull(6) },
        customerName = c.getString(7) ?: "", customerPhone = c.getString(8) ?: "", deliveryAddress = c.getString(9) ?: "", deliveryCharge = c.getDouble(10),
        clerkName = c.getString(11) ?: "", taxRate = c.getDouble(12), discountAmount = c.getDouble(13), amountPaid = c.getDouble(14),
        paymentMethod = PaymentMethod.of(c.getInt(15)), status = OrderStatus.of(c.getInt(16)),
        driverId = c.getInt(17).takeIf { !c.isNull(17) }, driverName = c.getString(18) ?: "", kitchenNote = c.getString(19) ?: "", globalNumber = c.getInt(20))
}
