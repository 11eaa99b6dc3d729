/*
 * Turns a per-item key function into an index-based key lookup over the given list.
 */
package com.ralsavio.touchpos.ui

class OrderScreenItemsKey<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
