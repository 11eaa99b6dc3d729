/*
 * Helpers for the orders screen that read and write Compose state holders, test order summaries,
 * step the selected day and send online order status changes. Small private accessors wrap each
 * holder's value, and the internal functions work only through them or through property
 * delegation. The order inside act matters: the busy flag is set before the coroutine starts and
 * cleared only after the service's reply has been stored as the message.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.ralsavio.touchpos.data.Order
import com.ralsavio.touchpos.data.OrderStatus
import com.ralsavio.touchpos.data.OrderSummary
import com.ralsavio.touchpos.data.PaymentMethod
import com.ralsavio.touchpos.net.OnlineOrder
import com.ralsavio.touchpos.net.OnlineOrdersService
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each private accessor below reads or assigns the holder's value, so any composable reading that
 * state is recomposed after a write.
 */
private fun ordersScreenDate(value: MutableState<Date>): Date = value.value

private fun ordersScreenText(value: MutableState<String>): String = value.value

private fun ordersScreenFlag(value: MutableState<Boolean>): Boolean = value.value

private fun setOrdersScreenFlag(value: MutableState<Boolean>, newValue: Boolean) {
    value.value = newValue
}

private fun ordersScreenFlagTwo(value: MutableState<Boolean>): Boolean = value.value

private fun setOrdersScreenFlagTwo(value: MutableState<Boolean>, newValue: Boolean) {
    value.value = newValue
}

private fun ordersScreenOrder(value: MutableState<Order>): Order = value.value

private fun ordersScreenFlagThree(value: MutableState<Boolean>): Boolean = value.value

private fun setOrdersScreenFlagThree(value: MutableState<Boolean>, newValue: Boolean) {
    value.value = newValue
}

private fun ordersScreenOrderTwo(value: MutableState<Order>): Order = value.value

private fun ordersScreenFlagFour(value: MutableState<Boolean>): Boolean = value.value

private fun setOrdersScreenFlagFour(value: MutableState<Boolean>, newValue: Boolean) {
    value.value = newValue
}

/**
 * True only when both hold: status is PAID and payment method is NONE.
 */
internal fun ordersScreenIsUnpaid(summary: OrderSummary): Boolean {
    return summary.status == OrderStatus.PAID && summary.paymentMethod == PaymentMethod.NONE
}

// Moves the selected date by the given number of days and clears the selected summary.
internal fun ordersScreenShift(date: MutableState<Date>, detailSummary: MutableState<OrderSummary?>, numberOfDays: Int) {
    // Calendar.add rolls over months and years, for example 31 January plus 1 gives 1 February,
    // and a negative count moves the date back.
    val calendar = Calendar.getInstance().apply {
        time = ordersScreenDate(date)
        add(Calendar.DATE, numberOfDays)
    }
    setOrdersScreenDate(date, calendar.time)
    setOrdersScreenSummary(detailSummary, null)
}

private fun setOrdersScreenDate(value: MutableState<Date>, newValue: Date) {
    value.value = newValue
}

private fun setOrdersScreenSummary(value: MutableState<OrderSummary?>, newValue: OrderSummary?) {
    value.value = newValue
}

private fun ordersScreenIntValue(value: MutableIntState): Int = value.intValue

private fun ordersScreenSummary(value: MutableState<OrderSummary?>): OrderSummary? = value.value

// Sends a status change for the selected order; the service's reply
// (or an empty string) becomes the screen message.
internal fun act(o: OnlineOrder?, scope: CoroutineScope, busyState: MutableState<Boolean>, messageState: MutableState<String>, status: String) {
    var busy by busyState
    var message by messageState
    // A null order returns before busy is touched, so no coroutine starts and the message keeps
    // its old value.
    if (o == null) return
    // Set before launch so the flag is already true while the request runs.
    busy = true
    scope.launch {
        message = OnlineOrdersService.updateStatus(o, status) ?: ""
        busy = false
    }
}
