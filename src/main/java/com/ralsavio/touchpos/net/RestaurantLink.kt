package com.ralsavio.touchpos.net

import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.AppSettings
import kotlinx.coroutines.launch

/**
 * Cloud connection for a restaurant site. Config accessors read from [App.settings]; a site
 * subdomain plus the orders token turns on:
 *   - [OnlineOrdersService] - poll for online orders
 *   - [WebZoneService] - delivery zone refresh
 */
object RestaurantLink {

    /**
     * Settings are re-read on each access, so changed values take effect on the next call.
     */
    private val s: AppSettings get() = App.settings.value

    /** Site subdomain, trimmed and lower-cased. */
    val subdomain: String get() = s.onlineOrdersSubdomain.trim().lowercase()

    /** The merchant-wide orders token. */
    val ordersToken: String get() = s.onlineOrdersToken.trim()

    /** The POS token; falls back to [ordersToken] when not set. */
    val posToken: String get() = s.restaurantPosToken.trim().ifEmpty { ordersToken }

    /** True when a valid site URL can be built and a POS token is present. */
    val isLinked: Boolean get() = url("") != null && posToken.isNotEmpty()

    /** Site URL for [path], or null when the subdomain is blank or malformed. */
    fun url(path: String): String? {
        val sub = subdomain
        // The subdomain is already lower-cased, so "MyShop" passes. Dots, slashes and spaces fail,
        // which keeps the host under pos-vendor.example.
        if (sub.isEmpty() || !Regex("^[a-z0-9-]+$").matches(sub)) return null
        return "https://$sub.pos-vendor.example/$path"
    }

    /**
     * Start or stop the live-orders poller, start dispatch auto-sync and fire a zone refresh.
     */
    fun startServices() {
        // This checks only the orders token and a non-blank subdomain, not [isLinked].
        if (ordersToken.isNotEmpty() && subdomain.isNotEmpty()) {
            OnlineOrdersService.start()
        } else {
            OnlineOrdersService.stop()
        }
        // Dispatch sync and the zone refresh run on every call, whether or not the poller started.
        DispatchService.startAutoSync()
        App.scope.launch { WebZoneService.refresh(true) }
    }
}
