/*
 * A key function that returns null for every input it receives.
 */
package com.ralsavio.touchpos.ui

object ItemKeyFunction : (Any?) -> Void? {
    override fun invoke(it: Any?) = null
}
