/*
 * Upper-cases only the first character, in the root locale; empty text comes back unchanged.
 */
package com.ralsavio.touchpos.ui

import java.util.Locale

object CapitalizeWord : (String) -> CharSequence {

    override fun invoke(w: String): CharSequence = if (w.isEmpty()) {
        w
    } else {
        w[0].toString().uppercase(Locale.ROOT) + w.substring(1)
    }
}
