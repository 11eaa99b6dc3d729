/*
 * No-argument callback that calls st.dec with the index fixed at construction.
 */
package com.ralsavio.touchpos.ui

import kotlin.Unit

internal class DecrementItemAction(
    private val st: OrderState,
    private val index: Int
) : Function0<Unit> {
    override fun invoke() {
        st.dec(index)
    }
}
