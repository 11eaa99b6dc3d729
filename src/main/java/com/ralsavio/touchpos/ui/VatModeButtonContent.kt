/*
 * Renders the VAT mode at an index as a padded button labelled with the pair's second string,
 * shown in C.blue when the pair's first string equals the item's vatMode.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralsavio.touchpos.data.MenuItem

internal class VatModeButtonContent(private val vatModes: List<Pair<String, String>>, private val e: MutableState<MenuItem>) {
    @Composable operator fun invoke(i: Int) = run {
        val (k, l) = vatModes[i]
        // remember(e, k) keeps a single VatModeSelect across recompositions and builds a new one
        // only when the state or the key changes.
        Box(Modifier.padding(end = 6.dp, bottom = 6.dp)) { SmallButton(
            l,
            if (e.value.vatMode == k) C.blue else C.slate,
            onClick = remember(e, k) { VatModeSelect(k, e) }
        ) }
    }
}
