package com.ralsavio.touchpos.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color

import com.ralsavio.touchpos.data.MenuItem

import kotlin.Unit

class MenuItemContent(

    private val items: List<MenuItem>,
    private val settingsState: State<Settings>,
    private val st: OrderState,
    private val toastState: MutableState<String?>,
    private val optionsForState: MutableState<MenuItem?>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
        // Scope dirtiness uses bits 6 and index dirtiness uses bits 48. Each is computed only when
        // the caller passed those bits unset.
        var dirty =
            if ((changed and 6) == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip recomposition when neither the scope nor the index changed
        if ((dirty and 147) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    699646206,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)"
                )
            }

            // The index comes from the grid and must lie within items.
            val item = items[index]
            composer.startReplaceGroup(1618168588)
            sourceInformation(composer, "C*347@25495L532:OrderScreen.kt#v9w4rn")
            // Sold-out items get a fixed dark colour and "SOLD OUT" in place of the price, and
            // never get a stock badge. A tracked item still in stock shows its count, so a
            // stockQty of 3 gives "3 left".
            Tile(
                name = item.name,
                color = if (item.isSoldOut) Color(0xFF3A3A48) else hex(item.color),
                subtitle = if (item.isSoldOut) "SOLD OUT" else cur(settingsState, item.price),
                badge = if (item.trackStock && !item.isSoldOut) "${item.stockQty} left" else null,
                onClick = MenuItemClick(
                    st = st,
                    item = item,
                    toastState = toastState,
                    optionsForState = optionsForState,
                ),
                composer = composer,
                changed = 0,
                mask0 = 0
            )
            // Must pair with startReplaceGroup above, or the composer's groups become unbalanced.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Both scope and index are unchanged, so the tile's earlier content is kept.
            composer.skipToGroupEnd()
        }
    }


}
