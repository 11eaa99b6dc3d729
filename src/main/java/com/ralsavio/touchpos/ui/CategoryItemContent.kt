package com.ralsavio.touchpos.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.ralsavio.touchpos.data.Category

import kotlin.Unit

class CategoryItemContent(
    private val items: List<Category>,
    private val categoryState: MutableState<Category?>
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
        // Bits 6 of changed cover the scope: 4 means changed and 2 means unchanged. The scope is
        // checked only when the caller left these bits unset.
        var dirty = if ((changed and 6) == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed
        if ((changed and 48) == 0) {
            // Bits 48 cover the index the same way: 32 means changed and 16 means unchanged.
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip recomposition when neither the scope nor the index changed
        if ((dirty and 147) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(699646206, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)")
            }

            val c = items[index]
            composer.startReplaceGroup(1834600206)
            sourceInformation(composer, "C*327@23524L49:OrderScreen.kt#v9w4rn")
            Tile(c.name,
                hex(c.color),
                null,
                null,
                onClick = { categoryState.value = c },
                composer = composer,
                changed = 384,
                mask0 = 8)
            // Must pair with startReplaceGroup above, or the composer's groups become unbalanced.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipping, the tile's earlier content is kept.
            composer.skipToGroupEnd()
        }
    }


}
