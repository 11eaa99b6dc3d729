/*
 * Maps stored integer codes to payment methods; unrecognised codes decode as NONE.
 */
package com.ralsavio.touchpos.data

enum class PaymentMethod(val raw: Int) {
    NONE(0), CASH(1), CARD(2);

    companion object {
        fun of(raw: Int) = entries.firstOrNull { it.raw == raw } ?: NONE
    }
}
