/*
 * Flips one option set's id in the chosen set: it removes the id when on is true and adds it
 * otherwise.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.OptionSetFull

internal class OptionSetToggle(
    private val on: Boolean,
    private val st: OptionSetFull,
    private val chosen: MutableState<Set<Int>>
) : () -> Unit {
    override fun invoke() {
        chosen.value = if (on) chosen.value - st.id else chosen.value + st.id
    }
}
