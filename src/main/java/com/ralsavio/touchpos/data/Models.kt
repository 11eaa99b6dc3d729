/*
 * Small helpers that trim a date to local midnight, turn a menu item into an order line whose VAT
 * flag comes from its VAT mode, and list the order types switched on in settings.
 */
package com.ralsavio.touchpos.data

import java.util.Calendar
import java.util.Date

/**
 * Midnight is taken in the default time zone on a Calendar set to d, so the passed Date itself is
 * not changed.
 */
fun startOfDay(d: Date = Date()): Date = Calendar.getInstance().apply {
    time = d
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.time

/**
 * An unrecognised vatMode gives vatExempt = false, so the line is charged VAT.
 */
fun MenuItem.toOrderItem(quantity: Int = 1, notes: String? = null, options: List<String> = emptyList(), optionsCharge: Double = 0.0) =
    OrderItem(
        menuItemId = id, name = name, unitPrice = price,
        quantity = quantity, notes = notes, options = options,
        optionsCharge = optionsCharge,
        vatExempt = when (vatMode) {
            "zero", "exempt" -> true
            // Standard mode: honour the legacy flag.
            "standard" -> vatExempt
            else -> false
        },
        vatMode = vatMode,
        customVatRate = vatRate
    )

/**
 * If every type is switched off, all types are returned, so the list is never empty.
 */
fun AppSettings.orderTypes(): List<OrderType> = OrderType.entries.filter {
    when (it) { OrderType.EAT_IN -> showEatIn; OrderType.COLLECTION -> showCollection; OrderType.DELIVERY -> showDelivery }
}.ifEmpty { OrderType.entries.toList() }
