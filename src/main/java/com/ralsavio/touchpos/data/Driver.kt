package com.ralsavio.touchpos.data

/** A delivery driver (name + phone). */
data class Driver(val id: Int, var name: String, var phone: String, val activeCount: Int = 0) {
    /** Out on web deliveries; the dispatch board fills activeCount from the site. */
    val isBusy: Boolean get() = activeCount > 0
    /**
     * An empty phone shows just the name; otherwise two spaces come before the bracketed phone.
     */
    val display: String
        get() = if (phone.isEmpty()) name else "$name  ($phone)"
}
