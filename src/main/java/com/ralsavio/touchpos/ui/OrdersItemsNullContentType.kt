package com.ralsavio.touchpos.ui

/** Default content type for list items: none. */
object OrdersItemsNullContentType : Function1<Any?, Nothing?> {
    /**
     * Null gives every item the same content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
