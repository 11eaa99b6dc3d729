/*
 * Returns a callback that passes the fixed color string c to onPick.
 */
package com.ralsavio.touchpos.ui

internal fun ColorPick(onPick: (String) -> Unit, c: String): () -> Unit = {
    onPick(c)
}
