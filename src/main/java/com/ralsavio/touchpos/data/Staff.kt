/*
 * One staff member's PIN and permission flags; every flag defaults to false, and all fields but id
 * can be changed in place.
 */
package com.ralsavio.touchpos.data

data class Staff(
    val id: Int,
    var name: String,
    var pin: String,
    var isAdmin: Boolean = false,
    var canAccessReports: Boolean = false,
    var canPrintZReport: Boolean = false,
    var canDeleteOrders: Boolean = false,
    var canAccessSettings: Boolean = false,
    var canApplyDiscount: Boolean = false,
    var canEditOrders: Boolean = false
)
