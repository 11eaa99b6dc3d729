/*
 * Dispose handler for a Compose effect that pauses and then detaches the given MapView.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.DisposableEffectResult
import org.osmdroid.views.MapView

class MapDisposer(
    private val map: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        map.onPause()
        map.onDetach()
    }
}
