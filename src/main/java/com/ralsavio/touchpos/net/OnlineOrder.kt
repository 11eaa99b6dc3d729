package com.ralsavio.touchpos.net

data class OnlineOrder(
    val id: Int,
    val orderNumber: String,
    val status: String,          // pending, accepted, preparing, ready, out_for_delivery, completed, rejected
    val service: String,         // delivery, collection, dine_in
    val customerName: String,
    val customerPhone: String,
    val deliveryAddress: String,
    val items: List<OnlineOrderItem>,
    val subtotal: Double,
    val deliveryCharge: Double,
    val discountAmount: Double,
    val total: Double,
    val notes: String,
    val createdAt: String,
    val paymentMethod: String,   // cash, card, anything else is paid online
    val acceptSecondsLeft: Int?  // seconds left to accept the order, or null
) {
    val isPending get() = status == "pending"
    /**
     * Falls back to the numeric id when orderNumber is empty, so id 42 with no order number shows
     * "#42".
     */
    val number get() = "#${orderNumber.ifEmpty { id.toString() }}"

    /**
     * Any unrecognised service is labelled Delivery, while statusLabel and nextStep treat only
     * "delivery" as a delivery order.
     */
    val serviceLabel: String get() = when (service) {
        "delivery"   -> "Delivery"
        "collection" -> "Collection"
        "dine_in"    -> "Eat In"
        else         -> "Delivery"
    }

    /**
     * An unknown status is shown as its raw string.
     */
    val statusLabel: String get() = when (status) {
        "pending"          -> "Pending"
        "accepted"         -> "Accepted"
        "preparing"        -> "Preparing"
        "ready"            -> if (service == "delivery") "Ready" else "Ready to collect"
        "out_for_delivery" -> "Out for delivery"
        "completed"        -> "Completed"
        "rejected"         -> "Rejected"
        else               -> status
    }

    /**
     * Only "cash" and "card" match exactly; any other value, including an empty one, counts as
     * paid online.
     */
    val paymentLabel: String get() = when (paymentMethod) {
        "cash" -> "Cash"
        "card" -> "Card"
        else   -> "Paid online"
    }

    /**
     * Completed and rejected are terminal; nextStep returns null for both.
     */
    val isDone get() = status == "completed" || status == "rejected"

    /**
     * The next status transition for this order,
     * as (targetStatus, buttonLabel). Null when no transition applies
     * (pending, done or unknown status). Non-delivery orders go to
     * "ready" instead of "out for delivery".
     */
    val nextStep: Pair<String, String>? get() = when (status) {
        "accepted"         -> "preparing" to "PREPARING"
        "preparing"        -> if (service == "delivery")
                                    "out_for_delivery" to "OUT FOR DELIVERY"
                                else
                                    "ready" to "READY TO COLLECT"
        "ready"            -> "completed" to (if (service == "delivery") "DELIVERED" else "COLLECTED")
        "out_for_delivery" -> "completed" to "DELIVERED"
        else               -> null
    }
}
