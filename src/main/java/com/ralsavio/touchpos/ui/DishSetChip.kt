/*
 * Draws one toggle chip for the option set at the given index. The chip is green when that set's
 * id is in the chosen set, and slate otherwise.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralsavio.touchpos.data.OptionSetFull

@Composable
internal fun DishSetChip(index: Int, sets: List<OptionSetFull>, chosen: MutableState<Set<Int>>) {
    // index must lie within sets, or the list lookup throws.
    val os = sets[index]
    val isOn = chosen.value.contains(os.id)
    Box(Modifier.padding(3.dp), contentAlignment = Alignment.TopStart) {
        // The label shows the set's name and item count, e.g. "Sauces  (4)", and OptionSetToggle
        // receives the current on state.
        SmallButton(
            "${os.name}  (${os.items.size})",
            if (isOn) C.green else C.slate,
            onClick = OptionSetToggle(isOn, os, chosen),
        )
    }
}
