/*
 * Factory returning the same prebuilt MapView for any Context it receives.
 */
package com.ralsavio.touchpos.ui

import android.content.Context
import org.osmdroid.views.MapView

internal class DriverMapViewFactory(
    private val map: MapView,
) : Function1<Context, MapView> {
    override fun invoke(it: Context) = map
}
