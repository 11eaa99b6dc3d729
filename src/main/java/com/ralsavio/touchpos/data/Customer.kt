/*
 * Holds one customer's contact and address details, plus an address string built from whichever
 * address fields are filled in.
 */
package com.ralsavio.touchpos.data

import java.util.Date

data class Customer(
    var id: Int = 0,
    var name: String = "",
    var phone: String = "",
    var postcode: String = "",
    var houseNumber: String = "",
    var street: String = "",
    var town: String = "",
    var notes: String = "",
    var createdAt: Date = Date()
) {
    val fullAddress: String
        get() {
            // Empty fields are dropped before joining, so houseNumber "12", street "", town
            // "Leeds", postcode "" gives "12, Leeds" with no stray commas.
            val parts = listOf(houseNumber, street, town, postcode).filter { it.isNotEmpty() }
            return parts.joinToString(", ")
        }
}
