package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.Screen

/**
 * A single stateless object; every Screen argument is discarded.
 */
internal object ReportsScreenNoOpSelect : (Screen) -> Unit {
    override fun invoke(it: Screen) {
        // Navigation requests are ignored here.
    }
}
