package com.ralsavio.touchpos.data

/**
 * Order fulfilment types.
 *
 * Raw ints:
 *   0 = eatIn, 1 = collection, 2 = delivery
 */
enum class OrderType(val raw: Int, val display: String, val color: Long) {
    /**
     * Colours are ARGB with full alpha. The literals exceed Int range, hence Long.
     */
    EAT_IN(0,    "EAT IN",     0xFF4CAF50),   // green
    COLLECTION(1, "COLLECTION", 0xFFFF9800),  // orange
    DELIVERY(2,  "DELIVERY",  0xFF2196F3);   // blue

    companion object {
        /**
         * An unknown raw value falls back to EAT_IN.
         */
        fun of(raw: Int) = entries.firstOrNull { it.raw == raw } ?: EAT_IN
    }
}
