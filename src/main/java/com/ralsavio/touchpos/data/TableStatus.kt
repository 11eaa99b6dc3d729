/*
 * Maps stored integer codes to table states, each with a display label and a colour held as a
 * Long.
 */
package com.ralsavio.touchpos.data

enum class TableStatus(val raw: Int, val label: String, val color: Long) {
    FREE(0, "FREE", 0xFF4CAF50),
    OCCUPIED(1, "OCCUPIED", 0xFFF44336),
    RESERVED(2, "RESERVED", 0xFFFF9800);

    companion object {
        /**
         * Unknown codes fall back to FREE, so of(7) returns FREE.
         */
        fun of(raw: Int): TableStatus = entries.firstOrNull { it.raw == raw } ?: FREE
    }
}
