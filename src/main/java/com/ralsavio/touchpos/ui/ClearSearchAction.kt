/*
 * A no-argument action that passes empty text to the query callback.
 */
package com.ralsavio.touchpos.ui

class ClearSearchAction(private val onQuery: (String) -> Unit) : () -> Unit {

    override fun invoke() {
        onQuery("")
    }
}
