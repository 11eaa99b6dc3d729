package com.ralsavio.touchpos.data

/**
 * Equality and hashCode include the var fields, so editing an item changes them. Don't mutate one
 * while it is a hash key. A negative stockQty also counts as sold out.
 */
data class MenuItem(
    val id: Int,
    var name: String,
    var price: Double,
    var categoryId: Int,
    var categoryName: String,
    var color: String,
    var isAvailable: Boolean,
    var sortOrder: Int,
    /** Legacy VAT-free flag. Only honoured when [vatMode] is "standard". */
    var vatExempt: Boolean = false,
    /** When true, the item counts as sold out once [stockQty] reaches zero. */
    var trackStock: Boolean = false,
    /** How many units are in stock. Only meaningful when [trackStock] is on. */
    var stockQty: Int = 0,
    /** The VAT style for this item — "standard", "zero" or "exempt" (no VAT charged). */
    var vatMode: String = "standard",
    /** The VAT rate for this item. */
    var vatRate: Double = 0.0,
) {
    /** True when stock is tracked and [stockQty] has reached zero.
     *  An item that isn't stock-tracked (the default) is never sold out, whatever [stockQty] says. */
    val isSoldOut: Boolean get() = trackStock && stockQty <= 0
}
