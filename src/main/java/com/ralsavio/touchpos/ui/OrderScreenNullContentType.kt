package com.ralsavio.touchpos.ui

/** Default content type for list items: always null. */
object OrderScreenNullContentType : (Any?) -> Any? { override fun invoke(p1: Any?): Any? = null }
