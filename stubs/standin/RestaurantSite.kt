// Stand-in for the restaurant's own site, https://<sub>.pos-vendor.example/ (any subdomain, one
// restaurant): pos_sync.php and pos_z_report.php (shared with the back office), orders.php (web
// orders), dispatch.php, driver_pos.php, driver_locations.php, vat_return.php and app_settings.php.
package standin

import org.json.JSONArray
import org.json.JSONObject

fun ServerStandIn.site(r: Req): Reply = when (r.path) {
    "api/merchant/pos_sync.php" -> posSync(r.json)
    "api/merchant/pos_z_report.php" -> zReport(r)
    "api/merchant/orders.php" -> if (r.method == "GET") {
        val limit = r.query["limit"]?.toIntOrNull() ?: 50
        ok("orders" to JSONArray(webOrders.values.reversed().take(limit)))
    } else webOrders[r.json.optInt("order_id")]?.let { it.put("status", r.json.optString("status")); ok() }
        ?: fail(404, "No such order")
    "api/merchant/dispatch.php" -> if (r.method == "GET") overview(r.query["date"] ?: now().take(10)) else dispatch(r.json)
    "api/merchant/driver_pos.php" -> orders["${r.json.optString("pos_order_id")}|${r.json.optString("created_at")}"]?.let { o ->
        if (r.json.optString("action") == "assign") o.put("driver_id", r.json.optInt("driver_id")).put("driver_name", r.json.optString("driver_name"))
        else { o.remove("driver_id"); o.remove("driver_name") }
        ok()
    } ?: fail(404, "No such order")
    "api/merchant/driver_locations.php" -> ok("locations" to JSONArray(positions.values.map { p ->
        val id = p.getInt("driver_id")
        obj("driver_id" to id, "name" to driver(id)?.optString("name"), "lat" to p.getDouble("lat"), "lng" to p.getDouble("lng"),
            "age_sec" to p.optInt("age_sec"), "deliveries" to JSONArray(deliveries.filter { it.getInt("driver_id") == id && !it.has("completed_at") }
                .mapNotNull { webOrders[it.getInt("order_id")] }.map { obj("order_number" to it.optString("order_number"), "address" to it.optString("delivery_address")) }))
    }))
    "api/merchant/vat_return.php" -> {
        val month = (if (r.method == "GET") r.query["month"] else r.json.optString("month")) ?: ""
        if (!Regex("^\\d{4}-\\d{2}$").matches(month)) fail(400, "Give the month as yyyy-MM.")
        else {
            if (r.method == "POST") vatSaved[month] = obj("flat_rate" to r.json.optDouble("flat_rate", 12.5),
                "capital_vat" to r.json.optDouble("capital_vat", 0.0), "capital_net" to r.json.optDouble("capital_net", 0.0))
            vatReturn(month)
        }
    }
    "api/app_settings.php" -> ok("settings" to obj("delivery_zones" to zones))
    else -> fail(404, "Not found")
}

/** Adds a customer's web order, filling what the site would: id, number, status, time, totals. */
fun ServerStandIn.addWebOrder(o: JSONObject): Int {
    val id = o.optInt("id").takeIf { it > 0 } ?: nextId()
    val w = JSONObject(o.toString()).put("id", id)
    if (!w.has("order_number")) w.put("order_number", "W$id")
    if (!w.has("status")) w.put("status", "pending")
    if (!w.has("created_at")) w.put("created_at", now())
    if (!w.has("subtotal")) w.put("subtotal", r2(w.optJSONArray("items").list()
        .sumOf { it.optDouble("total_price", it.optDouble("unit_price", 0.0) * it.optInt("quantity", 1)) }))
    if (!w.has("total")) w.put("total", r2(w.getDouble("subtotal") + w.optDouble("delivery_fee", 0.0) - w.optDouble("discount_amount", 0.0)))
    webOrders[id] = w
    return id
}

private fun ServerStandIn.driver(id: Int) = drivers.list().firstOrNull { it.optInt("id") == id }

private fun delivery(d: JSONObject, w: JSONObject, driver: JSONObject?) = obj("do_id" to d.getInt("do_id"),
    "driver_id" to d.getInt("driver_id"), "order_id" to w.getInt("id"), "driver_name" to driver?.optString("name"),
    "order_number" to w.optString("order_number"), "customer_name" to w.optString("customer_name"),
    "delivery_address" to w.optString("delivery_address"), "total" to w.optDouble("total"),
    "payment_method" to w.optString("payment_method"), "completed_at" to d.opt("completed_at"))

/** The dispatch board: drivers, the web delivery orders in the pool, on the road, delivered on [date], and the till orders of [date]. */
fun ServerStandIn.overview(date: String): Reply {
    val done = setOf("pending", "cancelled", "rejected", "delivered", "completed")
    val pool = webOrders.values.filter { w -> w.optString("service_type", "delivery") == "delivery" && w.optString("status") !in done &&
        deliveries.none { it.getInt("order_id") == w.getInt("id") } }
    val withOrder = deliveries.mapNotNull { d -> webOrders[d.getInt("order_id")]?.let { delivery(d, it, driver(d.getInt("driver_id"))) } }
    return ok("drivers" to drivers,
        "active" to JSONArray(withOrder.filter { it.isNull("completed_at") }),
        "pool" to JSONArray(pool.map { w -> obj("id" to w.getInt("id"), "order_number" to w.optString("order_number"),
            "customer_name" to w.optString("customer_name"), "delivery_address" to w.optString("delivery_address"),
            "total" to w.optDouble("total"), "payment_method" to w.optString("payment_method")) }),
        "delivered" to JSONArray(withOrder.filter { it.optString("completed_at").startsWith(date) }),
        "pos" to JSONArray(orders.values.filter { it.optString("created_at").startsWith(date) }.map { o ->
            obj("pos_order_id" to o.optString("pos_order_id"), "created_at" to o.optString("created_at"),
                "driver_id" to o.opt("driver_id"), "driver_name" to o.optString("driver_name"),
                "payment_method" to o.optString("payment_method"), "amount_paid" to o.optDouble("amount_paid", 0.0),
                "delivered_at" to o.optString("delivered_at"))
        }))
}

fun ServerStandIn.dispatch(b: JSONObject): Reply {
    val orderId = b.optInt("order_id")
    return when (b.optString("action")) {
        "assign" -> when {
            webOrders[orderId] == null -> fail(404, "No such order")
            driver(b.optInt("driver_id")) == null -> fail(404, "No such driver")
            deliveries.any { it.getInt("order_id") == orderId } -> fail(409, "Order already assigned")
            else -> { deliveries += obj("do_id" to nextId(), "order_id" to orderId, "driver_id" to b.optInt("driver_id")); ok() }
        }
        "unassign" -> if (deliveries.removeAll { it.getInt("order_id") == orderId && !it.has("completed_at") }) ok() else fail(404, "Not assigned")
        "delivered" -> deliveries.firstOrNull { it.getInt("do_id") == b.optInt("do_id") && !it.has("completed_at") }?.let {
            it.put("completed_at", now()); webOrders[it.getInt("order_id")]?.put("status", "delivered"); ok()
        } ?: fail(404, "No such delivery")
        else -> fail(400, "Unknown action")
    }
}

/** The month's VAT return on the flat rate scheme, from the web orders taken and the till orders held. */
fun ServerStandIn.vatReturn(month: String): Reply {
    fun summary(rows: List<Pair<String, Double>>) = obj("count" to rows.size, "gross" to r2(rows.sumOf { it.second }),
        "by_method" to JSONArray(rows.groupBy { it.first }.map { (m, l) -> obj("method" to m, "count" to l.size, "gross" to r2(l.sumOf { it.second })) }))
    val online = webOrders.values.filter { it.optString("created_at").startsWith(month) && it.optString("status") !in setOf("pending", "cancelled", "rejected") }
        .map { it.optString("payment_method", "online") to it.optDouble("total", 0.0) }
    val pos = orders.values.filter { it.optString("created_at").startsWith(month) }.map { it.optString("payment_method") to it.optDouble("total", 0.0) }
    val saved = vatSaved[month] ?: obj("flat_rate" to 12.5, "capital_vat" to 0.0, "capital_net" to 0.0)
    val gross = r2((online + pos).sumOf { it.second })
    val box1 = r2(gross * saved.getDouble("flat_rate") / 100)
    val box4 = saved.getDouble("capital_vat")
    val boxes = obj("1" to box1, "2" to 0.0, "3" to box1, "4" to box4, "5" to r2(box1 - box4),
        "6" to Math.round(gross).toDouble(), "7" to Math.round(saved.getDouble("capital_net")).toDouble(), "8" to 0.0, "9" to 0.0)
    return ok("month" to month, "online" to summary(online), "pos" to summary(pos), "gross_total" to gross,
        "flat_rate" to saved.getDouble("flat_rate"), "capital_vat" to box4, "capital_net" to saved.getDouble("capital_net"),
        "standard_vat_in_takings" to r2(gross / 6), "boxes" to boxes)
}
