package com.ralsavio.touchpos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.data.Order
import com.ralsavio.touchpos.data.OrderType
import com.ralsavio.touchpos.data.PaymentMethod
import java.util.Locale

// Dialog for editing an order: payment method always, amounts, customer and note only with full edit.
@Composable
private fun OrderEditDialog(
    order: Order,
    currency: String,
    fullEdit: Boolean,
    onCancel: () -> Unit,
    onSave: (Order) -> Unit
) {
    // These states are seeded only once, on first composition. If a different order is passed in
    // later, the fields do not reset.
    var payment by remember { mutableStateOf(order.paymentMethod) }
    var paidText by remember {
        // A zero amount starts as an empty field. Locale.UK always formats with a dot (12.5
        // becomes "12.50"), so num() reads the text back as the same value.
        mutableStateOf(if (order.amountPaid > 0) String.format(Locale.UK, "%.2f", order.amountPaid) else "")
    }
    var name by remember { mutableStateOf(order.customerName) }
    var phone by remember { mutableStateOf(order.customerPhone) }
    var address by remember { mutableStateOf(order.deliveryAddress) }
    var charge by remember { mutableStateOf(String.format(Locale.UK, "%.2f", order.deliveryCharge)) }
    var discount by remember {
        mutableStateOf(if (order.discountAmount > 0) String.format(Locale.UK, "%.2f", order.discountAmount) else "")
    }
    var note by remember { mutableStateOf(order.kitchenNote) }

    // Parses an amount typed with either a comma or a dot as decimal separator.
    fun num(s: String) = s.replace(",", ".").toDoubleOrNull()

    // Live preview so the total updates while the charge or discount field changes.
    val previewCharge = num(charge) ?: order.deliveryCharge
    // An empty or unparsable discount counts as 0.0, so clearing the field removes the discount. A
    // bad charge instead falls back to the stored charge.
    val previewDiscount = num(discount) ?: 0.0
    val previewOrder = order.copy(deliveryCharge = previewCharge, discountAmount = previewDiscount)

    DialogBox(
        title = (if (fullEdit) "Edit order #" else "Change payment #") + order.dailyNumber,
        onDismiss = onCancel,
        maxWidth = 640
    ) {
        // The height cap and scroll apply only to this Column. The SAVE button below stays visible
        // however many items the order has.
        Column(modifier = Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState())) {
            order.items.forEach { it ->
                Row { Text(modifier = Modifier.weight(1f), text = "${it.quantity}× ${it.name}", color = C.muted, fontSize = 14.sp)
                      Text(text = money(currency, it.lineTotal), color = C.muted, fontSize = 14.sp) }
            }
            Row(modifier = Modifier.padding(top = 6.dp)) { Text(modifier = Modifier.weight(1f), text = "Total", color = Color.White, fontWeight = FontWeight.Bold)
                                                           Text(text = money(currency, previewOrder.total), color = Color.White, fontWeight = FontWeight.Bold) }

            SectionTitle("Payment")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(
                    Triple(PaymentMethod.NONE, "NOT PAID", C.red),
                    Triple(PaymentMethod.CASH, "CASH", C.green),
                    Triple(PaymentMethod.CARD, "CARD", C.blue)
                ).forEach { (m, label, col) ->
                    SmallButton(
                        label = label,
                        color = if (payment == m) col else C.slate,
                        modifier = Modifier.weight(1f),
                        onClick = { payment = m }
                    )
                }
            }
            if (!fullEdit) {
                Text(modifier = Modifier.padding(top = 8.dp), text = "Only the admin can change amounts, the customer or the note.", color = C.muted, fontSize = 13.sp)
            }
            // Amount paid field, shown only when a payment method is set.
            if (fullEdit && payment != PaymentMethod.NONE) {
                Spacer(Modifier.height(8.dp))
                Field("Amount paid ($currency)", paidText, { paidText = it }, numeric = true)
            }

            // The customer fields appear for delivery orders or orders that already have a name.
            // Otherwise the name, phone and address are saved as their trimmed stored values.
            if (fullEdit && (order.orderType == OrderType.DELIVERY || order.customerName.isNotEmpty())) {
                SectionTitle("Customer")
                FormRow(1f, 1f) {
                    Field("Name", name, { name = it })
                    Field("Phone", phone, { phone = it })
                }
                if (order.orderType == OrderType.DELIVERY) {
                    Spacer(Modifier.height(8.dp))
                    Field("Address", address, { address = it })
                    Spacer(Modifier.height(8.dp))
                    Field("Delivery charge ($currency)", charge, { charge = it }, numeric = true)
                }
            }

            if (fullEdit) {
                SectionTitle("Discount")
                Field("Discount amount ($currency)", discount, { discount = it }, numeric = true)
                SectionTitle("Kitchen note")
                Field("Note", note, { note = it })
            }
        }
        Spacer(Modifier.height(12.dp))
        BigButton("SAVE", C.green, modifier = Modifier.fillMaxWidth(), onClick = {
            if (fullEdit) onSave(
                order.copy(
                    paymentMethod = payment,
                    amountPaid = num(paidText) ?: 0.0,
                    customerName = name.trim(),
                    customerPhone = phone.trim(),
                    deliveryAddress = address.trim(),
                    deliveryCharge = previewOrder.deliveryCharge,
                    discountAmount = previewOrder.discountAmount,
                    kitchenNote = note.trim()
                )
            ) else onSave(order.copy(paymentMethod = payment))
        })
    }
}
