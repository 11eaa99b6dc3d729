/*
 * Places rows of already measured children from top to bottom, centring each row within the
 * maximum width. Items in a row are spaced by sp, and each row then moves down by its height plus
 * sp.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

internal class PlaceWrappedRows(
    private val rows: List<List<Placeable>>,
    private val sp: Int,
    private val constraints: Constraints,
    private val rowHeights: List<Int>
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        var y = 0
        rows.forEachIndexed { r, row ->
            val contentW = row.sumOf { it.width }
            // Free width is halved. For example, maxWidth 300, item widths 80 and 100 and sp 10
            // give (300 - 190) / 2 = 55. An empty row counts no gap, because size minus one is
            // coerced to zero.
            var x = (constraints.maxWidth - (contentW + sp * (row.size - 1).coerceAtLeast(0))) / 2
            row.forEach { item -> with(scope) { item.place(x, y) }; x += item.width + sp }
            // rowHeights needs an entry at every row index, or this lookup throws.
            y += rowHeights[r] + sp
        }
    }
}
