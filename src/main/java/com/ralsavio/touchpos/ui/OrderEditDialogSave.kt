/*
 * Builds the order to save when the edit dialog is confirmed, in one of two modes. Without full
 * edit only the payment method changes, on a copy of the stored order. With full edit the trimmed
 * name, phone, address and note and the chosen method are applied to a copy of the preview order.
 * Both paths derive the paid amount from the method, stamp a completion time if missing, and call
 * onSave once.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Order
import com.ralsavio.touchpos.data.PaymentMethod
import java.util.Date

/** Applies the dialog's edits and hands the resulting order to [onSave]. */
class OrderEditDialogSave(
    private val fullEdit: Boolean,
    private val order: Order,
    private val onSave: (Order) -> Unit,
    private val preview: Order,
    private val methodState: MutableState<PaymentMethod>,
    private val nameState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val addressState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val paidState: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
            // In this mode an earlier nonzero payment is kept, so a paid amount of 0 falls back to
            // the order total.
            if (!fullEdit) {
                val edited = order.copy(paymentMethod = methodState.value).apply {
                    amountPaid = if (methodState.value != PaymentMethod.NONE) {
                        if (order.amountPaid > 0) order.amountPaid else order.total
                    } else {
                        0.0
                    }
                    // The completion time is set only when a method is chosen and none is
                    // recorded, so an existing time is kept.
                    if (paymentMethod != PaymentMethod.NONE && completedAt == null) {
                        completedAt = Date()
                    }
                }
                onSave(edited)
            } else {
                val method = methodState.value
                val name = nameState.value.trim()
                val phone = phoneState.value.trim()
                val address = addressState.value.trim()
                val note = noteState.value.trim()

                val edited = preview.copy(
                    paymentMethod = method,
                    customerName = name,
                    customerPhone = phone,
                    deliveryAddress = address,
                    kitchenNote = note,
                ).apply {
                    amountPaid = if (paymentMethod != PaymentMethod.NONE) {
                        // A typed "12,50" is read as 12.5, and blank or unparsable text falls back
                        // to the order total.
                        parseNumber(paidState.value) ?: total
                    } else {
                        0.0
                    }
                    if (paymentMethod != PaymentMethod.NONE && completedAt == null) {
                        completedAt = Date()
                    }
                }
                onSave(edited)
            }
    }
}

// Reads an amount typed with either a comma or a dot as decimal separator.
private fun parseNumber(s: String) = s.replace(",", ".").toDoubleOrNull()
