package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

/** Selects an unselected option with the current No/Free marks; on a selected
 *  option an active mode re-marks it, otherwise it is deselected.
 *  Both modes turn off afterwards. */
internal class OptionsPanelToggle(private val o: SelOption, private val noMode: MutableState<Boolean>, private val freeMode: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // A fresh selection may carry both No and Free if both modes were on.
        if (!o.selected) { o.selected = true; o.isNo = noMode.value; o.isFree = freeMode.value }
        else if (noMode.value) { o.isNo = true; o.isFree = false }
        else if (freeMode.value) { o.isFree = true; o.isNo = false }
        else { o.selected = false; o.isNo = false; o.isFree = false }
        // Modes are one-shot and apply to a single tap.
        noMode.value = false; freeMode.value = false
    }
}
