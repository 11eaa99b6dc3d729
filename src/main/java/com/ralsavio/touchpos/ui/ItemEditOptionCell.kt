/*
 * Renders one list option as a tappable rounded card colored by its selected, NO and FREE state,
 * passing the shared mode states to the tap handler.
 */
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
    // Option card: a tap selects or re-marks the option (OptionsPanelToggle).
    val _panelOpt = list[index]
    // Clip precedes background so the fill stays rounded, and inner padding follows clickable, so
    // the whole card, not the outer margin, takes taps.
    Box(
        modifier = Modifier.padding(end = 8.dp, bottom = 8.dp).clip(RoundedCornerShape(10.dp))
            .background(
                when {
                    // Unselected cards use a color from the option's setColor at half opacity;
                    // among selected ones NO is checked before FREE, so one marked both shows red.
                    !_panelOpt.selected -> hex(_panelOpt.option.setColor).copy(alpha = 0.5f)
                    _panelOpt.isNo -> C.red
                    _panelOpt.isFree -> C.green
                    else -> C.blue
                }
            )
            .border(2.dp, if (_panelOpt.selected) Color.White else Color.Transparent, RoundedCornerShape(10.dp))
            .clickable(onClick = OptionsPanelToggle(_panelOpt, noMode, freeMode))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) { OptionLabel(_panelOpt, currency) }
}
