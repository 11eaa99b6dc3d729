/*
 * Loads and saves one month's VAT return through the restaurant link's endpoint, taking the URL
 * and token from RestaurantLink. Both calls check the link first, then send the request through
 * Http and pass the reply to handle. Every path returns a pair with exactly one side set: the
 * parsed VatReturnData, or a message to show.
 */
package com.ralsavio.touchpos.net

/**
 * Loads and saves the online VAT return for a month.
 */
object VatReturnApi {

    suspend fun load(month: String): Pair<VatReturnData?, String?> {
        val url = RestaurantLink.url("api/merchant/vat_return.php")
        val token = RestaurantLink.posToken
        // With no URL or an empty token, no request is sent and the link message is returned
        // instead.
        if (url == null || token.isEmpty()) return linkError()
        return handle(Http.get("$url?month=$month", token, 20_000))
    }

    suspend fun save(month: String, flatRate: Double, capitalVat: Double, capitalNet: Double)
            : Pair<VatReturnData?, String?> {
        val url = RestaurantLink.url("api/merchant/vat_return.php")
        val token = RestaurantLink.posToken
        if (url == null || token.isEmpty()) return linkError()
        // The reply to a save is parsed the same way as a load, so the caller gets the return as
        // the server now holds it.
        return handle(Http.post(url, mapOf(
            "month"       to month,
            "flat_rate"   to flatRate,
            "capital_vat" to capitalVat,
            "capital_net" to capitalNet,
        ), token, 20_000))
    }

    // No response or no JSON means the site couldn't be reached; otherwise the server's error is passed on.
    private fun handle(r: Http.Response?): Pair<VatReturnData?, String?> {
        val o = r?.json() ?: return null to "Can't reach the website — check the internet connection."
        // Both the HTTP status and the success flag must pass, so a successful status with success
        // false still yields the server's error text, or the default one.
        if (!r.ok || !bool(o, "success", false)) return null to str(o, "error", "Couldn't load the VAT return.")

        val boxes = HashMap<String, Double>()
        o.optJSONObject("boxes")?.let { b ->
            val keys = b.keys()
            // Every key under boxes is copied as a double, whatever its name. With no boxes
            // object, the map stays empty.
            while (keys.hasNext()) { val k = keys.next(); boxes[k] = dbl(b, k) }
        }
        // Missing online or pos sections give zero counts and totals. 12.5 is passed as the
        // fallback for flat_rate.
        return VatReturnData(
            month         = str(o, "month"),
            onlineCount   = o.optJSONObject("online")?.let { int(it, "count") } ?: 0,
            onlineGross   = o.optJSONObject("online")?.let { dbl(it, "gross") } ?: 0.0,
            onlineLines   = objects(o.optJSONObject("online")?.optJSONArray("by_method"))
                .map { VatLine(str(it, "method"), int(it, "count"), dbl(it, "gross")) },
            posCount      = o.optJSONObject("pos")?.let { int(it, "count") } ?: 0,
            posGross      = o.optJSONObject("pos")?.let { dbl(it, "gross") } ?: 0.0,
            posLines      = objects(o.optJSONObject("pos")?.optJSONArray("by_method"))
                .map { VatLine(str(it, "method"), int(it, "count"), dbl(it, "gross")) },
            grossTotal    = dbl(o, "gross_total"),
            flatRate      = dbl(o, "flat_rate", 12.5),
            capitalVat    = dbl(o, "capital_vat"),
            capitalNet    = dbl(o, "capital_net"),
            standardVat   = dbl(o, "standard_vat_in_takings"),
            boxes         = boxes,
        ) to null
    }

    private fun linkError(): Pair<VatReturnData?, String?> =
        null to "Link your restaurant in Settings → Storefront first."
}
