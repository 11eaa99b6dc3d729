/*
 * Returns null for any value; the Void? type means null is its only result.
 */
package com.ralsavio.touchpos.ui

object ItemKeyNone : (Any?) -> Void? {

    override fun invoke(value: Any?): Void? = null
}
