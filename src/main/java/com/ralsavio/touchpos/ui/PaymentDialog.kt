/*
 * Shows the payment dialog for one order total. The CASH and CARD buttons switch a remembered
 * method state, and only the chosen method's controls are drawn. Cash input is held as text that
 * the keypad, quick-amount and total actions edit. Each recomposition parses that text to show the
 * change or the shortfall. The card path hands the busy and error states to CardPaymentAction, and
 * the charge callback clears the busy flag and then either settles as CARD or stores the reason.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.data.PaymentMethod
import com.ralsavio.touchpos.pay.rememberSumUp

/**
 * Laid out with 7-8-9 on top, like a till keypad. Each label, including the decimal point and the
 * backspace glyph, goes to KeypadAction as it stands.
 */
private val KEYPAD = listOf(listOf("7", "8", "9"), listOf("4", "5", "6"), listOf("1", "2", "3"), listOf(".", "0", "⌫"))

/**
 * Takes a payment of [total]: cash with the amount tendered and the change, or card (in-app SumUp
 * when it is set up). At the till the order may also be left unpaid. [onSettle] gets the amount
 * tendered and the method; a card the reader did not charge leaves the dialog open with the reason.
 */
@Composable
fun PaymentDialog(total: Double, currency: String, atTill: Boolean, onDismiss: () -> Unit, onSettle: (Double, PaymentMethod) -> Unit) {
    // Kept as raw text so that a partial entry such as "12." survives between key presses.
    val tendered = remember { mutableStateOf("") }
    val method = remember { mutableStateOf(PaymentMethod.CASH) }
    val cardBusy = remember { mutableStateOf(false) }
    val cardError = remember { mutableStateOf<String?>(null) }
    // A null error means the reader charged the card, so the full total settles as CARD. Otherwise
    // the dialog stays open and the reason is shown below the button. The busy flag is cleared in
    // both cases.
    val sumup = rememberSumUp(onCharged = { err ->
        cardBusy.value = false
        if (err == null) onSettle(total, PaymentMethod.CARD) else cardError.value = err
    })
    // Text that does not parse, such as a lone ".", counts as 0.0. With a total of 12.50 the
    // dialog then shows short by 12.50.
    val parsed = tendered.value.toDoubleOrNull() ?: 0.0
    // An empty entry means the exact total.
    val given = if (tendered.value.isEmpty()) total else parsed
    DialogBox("PAYMENT", onDismiss) {
        Text(money(currency, total), color = C.text, fontSize = 30.sp, fontWeight = FontWeight.Black,
            modifier = Modifier.clickable(onClick = TenderTotalAltAction(total, tendered)))
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            BigButton("CASH", if (method.value == PaymentMethod.CASH) C.green else C.slate, Modifier.weight(1f),
                onClick = SelectPaymentMethodAction(PaymentMethod.CASH, method))
            BigButton("CARD", if (method.value == PaymentMethod.CARD) C.blue else C.slate, Modifier.weight(1f),
                onClick = SelectPaymentMethodAction(PaymentMethod.CARD, method))
        }
        if (method.value == PaymentMethod.CASH) {
            Text("Tendered: ${money(currency, given)}", color = C.text, fontSize = 18.sp)
            // With a total of 12.50, entering "20" shows change of 7.50, and entering "10" shows
            // short by 2.50.
            if (given >= total) Text("Change: ${money(currency, given - total)}", color = C.green, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            else Text("Short by ${money(currency, total - given)}", color = C.red, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SmallButton("EXACT", C.slate, Modifier.weight(1f), onClick = TenderTotalAction(total, tendered))
                for (n in listOf(5, 10, 20)) SmallButton("+$n", C.slate, Modifier.weight(1f), onClick = TenderAmountAction(total, n, tendered))
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                for (row in KEYPAD) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (k in row) SmallButton(k, C.card, Modifier.weight(1f), onClick = KeypadAction(k, tendered))
                }
            }
            // Enabled only when given covers the total. An empty entry counts as the exact total,
            // so it can pay at once.
            BigButton("PAY CASH", C.green, Modifier.fillMaxWidth().padding(top = 8.dp), enabled = given >= total,
                onClick = PayCashAction(onSettle, total, parsed, tendered))
        } else {
            // Disabled while cardBusy is true, so this button cannot start a second charge until
            // the charge callback clears the flag.
            BigButton(if (cardBusy.value) "WAITING FOR CARD…" else "CHARGE CARD", C.blue, Modifier.fillMaxWidth(), enabled = !cardBusy.value,
                onClick = CardPaymentAction(sumup, total, currency, onSettle, cardBusy, cardError))
            cardError.value?.let { Text("Not paid: $it", color = C.orange, fontSize = 15.sp, modifier = Modifier.padding(top = 6.dp)) }
        }
        // Shown under either payment method, but only when the dialog is opened at the till.
        if (atTill) BigButton("LEAVE UNPAID", C.slate, Modifier.fillMaxWidth().padding(top = 8.dp), height = 48.dp, onClick = PayNoneAction(onSettle))
    }
}
