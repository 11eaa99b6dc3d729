package com.ralsavio.touchpos.ui

/**
 * Content-type function that ignores its argument and always returns null.
 */
object MenuItemNullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
