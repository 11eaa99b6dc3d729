package com.ralsavio.touchpos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun ItemEditOptionCell(
    list: List<SelOption>,
    noMode: MutableState<Boolean>,
    freeMode: MutableState<Boolean>,
    currency: String,
    index: Int,
) {
    // Option card: a tap selects the option, taking over the armed NO/FREE mode.
    // On a selected option an armed mode marks it No/Free; with no mode armed
    // the tap deselects it. Both modes disarm after every tap.
    val _panelOpt = list[index]
    Box(
        modifier = Modifier.padding(end = 8.dp, bottom = 8.dp).clip(RoundedCornerShape(10.dp))
            .background(
                when {
                    // An unselected option shows its own colour at half alpha.
                    !_panelOpt.selected -> hex(_panelOpt.option.setColor).copy(alpha = 0.5f)
                    // isNo is checked before isFree, so red wins if both flags are set.
                    _panelOpt.isNo -> C.red
                    _panelOpt.isFree -> C.green
                    else -> C.blue
                }
            )
            .border(2.dp, if (_panelOpt.selected) Color.White else Color.Transparent, RoundedCornerShape(10.dp))
            .clickable {
                if (!_panelOpt.selected) {
                    _panelOpt.selected = true
                    // The first tap copies both armed modes as they are.
                    _panelOpt.isNo = noMode.value
                    _panelOpt.isFree = freeMode.value
                } else if (noMode.value) {
                    _panelOpt.isNo = true
                    _panelOpt.isFree = false
                } else if (freeMode.value) {
                    _panelOpt.isFree = true
                    _panelOpt.isNo = false
                } else {
                    // Deselecting clears both flags, so a later reselect takes only the then-armed
                    // mode.
                    _panelOpt.selected = false
                    _panelOpt.isNo = false
                    _panelOpt.isFree = false
                }
                // Disarming after every tap limits an armed mode to a single option.
                noMode.value = false
                freeMode.value = false
            }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) { OptionLabel(_panelOpt, currency) }
}
