/*
 * Callback that passes a live driver's id to setDriverMapFocused, then animates the map to the
 * driver's lat/lng at zoom 16 over 600 ms.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.net.LiveDriver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

internal class DriverFocusAction(
    private val driver: LiveDriver,
    private val map: MapView,
    private val focused: MutableState<Int?>,
) : Function0<Unit> {
    override fun invoke() {
        setDriverMapFocused(focused, driver.id)
        map.controller.animateTo(GeoPoint(driver.lat, driver.lng), 16.0, 600L)
    }
}
