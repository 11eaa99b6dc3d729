package com.ralsavio.touchpos.data

/** One address returned by a postcode lookup. */
data class PostcodeEntry(val street: String, val postcode: String, val town: String) {
    /**
     * Built afresh on every read from the three fields, joined by comma-space.
     */
    val display: String get() = "$street, $postcode, $town"
}
