package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Order
import com.ralsavio.touchpos.data.OrderStatus
import com.ralsavio.touchpos.data.OrderSummary
import com.ralsavio.touchpos.data.PaymentMethod
import java.util.Calendar
import java.util.Date

/**
 * Reading value here subscribes the calling composition, so a later write recomposes it.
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
 * True only when status is PAID and the payment method is NONE; every other status returns false,
 * whatever the payment method.
 */
private fun ordersScreenIsUnpaid(summary: OrderSummary): Boolean {
    return summary.status == OrderStatus.PAID && summary.paymentMethod == PaymentMethod.NONE
}

// Moves the selected date by the given number of days and clears the selected summary.
private fun ordersScreenShift(date: MutableState<Date>, detailSummary: MutableState<OrderSummary?>, numberOfDays: Int) {
    // Calendar.DATE rolls over month and year boundaries in the default time zone, keeping the
    // time of day: Jan 31 plus 1 gives Feb 1, and a negative count moves backwards.
    val calendar = Calendar.getInstance().apply {
        time = ordersScreenDate(date)
        add(Calendar.DATE, numberOfDays)
    }
    setOrdersScreenDate(date, calendar.time)
    setOrdersScreenSummary(detailSummary, null)
}

private fun ordersScreenIntValue(value: MutableIntState): Int = value.intValue

private fun ordersScreenSummary(value: MutableState<OrderSummary?>): OrderSummary? = value.value
