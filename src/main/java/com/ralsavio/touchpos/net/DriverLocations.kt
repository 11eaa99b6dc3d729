/*
 * Fetches live driver positions once and returns either the driver list or a message for the user,
 * never both.
 */
package com.ralsavio.touchpos.net

/** Live driver positions from the website (api/merchant/driver_locations.php). */
object DriverLocations {

    /** The drivers on success; otherwise null plus a message to show. */
    suspend fun load(): Pair<List<LiveDriver>?, String?> {
        val url = RestaurantLink.url("api/merchant/driver_locations.php")
        val token = RestaurantLink.posToken
        if (url == null || token.isEmpty())
            return null to "Link your restaurant in Settings → RalsaVio to see drivers."
        val r = Http.get(url, token, timeoutMs = 10000)
        // A failed request, a non-ok status, an unparsable body and a missing locations array all
        // lead to the same message.
        val locations = r?.takeIf { it.ok }?.json()?.optJSONArray("locations")
            ?: return null to "Can't reach the website — showing last known positions."
        return locations.objects().mapNotNull { o ->
            val id = o.int("driver_id", -1)
            val name = o.str("name")
            // Drivers with no id or without both lat and lng are skipped. Each stop pairs an order
            // number with its address.
            if (id < 0 || !o.has("lat") || !o.has("lng")) null
            else LiveDriver(id, name, o.dbl("lat"), o.dbl("lng"),
                ageSec = o.int("age_sec"),
                stops = o.optJSONArray("deliveries").objects()
                    .map { it.str("order_number") to it.str("address") })
        } to null
    }
}
