package com.ralsavio.touchpos.data

/** A delivery driver (name + phone). */
data class Driver(val id: Int, var name: String, var phone: String) {
    /**
     * An empty phone shows just the name; otherwise two spaces come before the bracketed phone.
     */
    val display: String
        get() = if (phone.isEmpty()) name else "$name  ($phone)"
}
