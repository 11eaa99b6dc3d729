/*
 * Holds one order's customer, delivery, payment and status fields with its line items, and works
 * out subtotal, VAT and total afresh on every read.
 */
package com.ralsavio.touchpos.data

import java.util.Date

data class Order(
    var id: Int = 0,
    var dailyNumber: Int = 0,
    var globalNumber: Int = 0,
    var createdAt: Date = Date(),
    var completedAt: Date? = null,
    var orderType: OrderType = OrderType.EAT_IN,
    var tableNumber: String = "",
    var customerId: Int? = null,
    var customerName: String = "",
    var customerPhone: String = "",
    var deliveryAddress: String = "",
    var deliveryCharge: Double = 0.0,
    var clerkName: String = "",
    var items: List<OrderItem> = emptyList(),
    var taxRate: Double = 0.20,
    var vatEnabled: Boolean = true,
    var vatInclusive: Boolean = true,
    var discountAmount: Double = 0.0,
    var amountPaid: Double = 0.0,
    var paymentMethod: PaymentMethod = PaymentMethod.NONE,
    var status: OrderStatus = OrderStatus.OPEN,
    var driverId: Int? = null,
    var driverName: String = "",
    var kitchenNote: String = ""
) {
    /**
     * Nothing is cached, so a new items list shows up at once.
     */
    val subtotal: Double get() = items.sumOf { it.lineTotal }
    val taxAmount: Double get() = VatMath.amount(items, deliveryCharge, taxRate, vatEnabled, vatInclusive)
    val vatPercentLabel: String get() = VatMath.percentLabel(items, deliveryCharge, taxRate)
    val total: Double get() {
        // Tax is added only when VAT is on and prices exclude it, since inclusive prices already
        // contain it.
        val raw = if (vatInclusive || !vatEnabled) subtotal else subtotal + taxAmount
        // For example, subtotal 10 plus exclusive tax 2 plus delivery 3 minus discount 20 gives
        // -5, which is floored to 0.
        return (raw + deliveryCharge - discountAmount).coerceAtLeast(0.0)
    }
}
