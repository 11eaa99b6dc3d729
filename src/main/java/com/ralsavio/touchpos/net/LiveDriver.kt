/*
 * Holds a driver's last reported position and stops; each getter recomputes display state from
 * ageSec and stops on every read.
 */
package com.ralsavio.touchpos.net

data class LiveDriver(
        val id: Int,
        val name: String,
        val lat: Double,
        val lng: Double,
        val ageSec: Int,
        val stops: List<Pair<String, String>>
) {
    // A position older than three minutes counts as stale.
    val isStale: Boolean get() = ageSec > 180
    val isDelivering: Boolean get() = stops.isNotEmpty()
    val colorHex: String
        get() =
                when {
                    // Checked first, so stale outranks having stops.
                    isStale -> "#607D8B"
                    isDelivering -> "#2E7D32"
                    else -> "#1E88E5"
                }
    /**
     * Minutes round down: ageSec 150 gives "2 min ago".
     */
    val ageText: String
        get() = if (ageSec < 60) "just now" else "${ageSec / 60} min ago"
}
