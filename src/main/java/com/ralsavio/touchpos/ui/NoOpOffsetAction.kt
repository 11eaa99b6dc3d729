/*
 * One stateless object to pass as an Offset callback that ignores the point.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.ui.geometry.Offset

private object NoOpOffsetAction : (Offset) -> Unit {
    override fun invoke(point: Offset) = Unit
}
