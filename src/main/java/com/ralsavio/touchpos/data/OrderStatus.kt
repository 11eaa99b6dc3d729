/*
 * Maps stored integer codes to order states; any unrecognised code decodes as PAID.
 */
package com.ralsavio.touchpos.data

enum class OrderStatus(val raw: Int) {
    OPEN(0), PAID(1), VOIDED(2);

    companion object {
        fun of(raw: Int) = entries.firstOrNull { it.raw == raw } ?: PAID
    }
}
