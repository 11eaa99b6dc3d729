/*
 * Refreshes the restaurant link through LicenseService, then writes a status line into the info
 * state.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.net.LicenseService
import com.ralsavio.touchpos.net.RestaurantLink
import kotlinx.coroutines.CoroutineScope

internal class RalsaVioSettingsLoader(private val info: MutableState<String>) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        LicenseService.linkRestaurant()
        // RestaurantLink is read only after linkRestaurant returns, so the message reflects that
        // call; when linked, the subdomain goes into the host name.
        info.value =
            if (RestaurantLink.isLinked) "Linked to ${RestaurantLink.subdomain}.orderhub.example."
            else "This licence isn\u0027t linked to a restaurant."
    }
}
