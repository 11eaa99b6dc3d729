// Stand-in for the vendor's licence-keyed hosts: backoffice.example (order push, deletes, Z reports),
// merchant-backend.example (feed of back-office edits and deletes), pos-vendor.example (menu sync with
// stock moves, remote commands), pos-server.example (customer registry feed), and licence.example,
// which refuses every key and every link request.
package standin

fun ServerStandIn.vendor(r: Req): Reply = when ("${r.host}/${r.path}") {
    "backoffice.example/api/merchant/pos_sync.php" -> posSync(r.json)
    "backoffice.example/api/merchant/pos_z_report.php" -> zReport(r)
    "merchant-backend.example/api/merchant/pos_order_changes.php" -> page(changes, r.query["since"], "changes")
    "pos-vendor.example/api/merchant/pos_menu_sync.php" -> when {
        r.method == "GET" -> menuReply()
        r.json.optString("action") == "snapshot" -> snapshot(r.json)
        r.json.optString("action") == "stock" -> stockMoves(r.json)
        else -> fail(400, "Unknown action")
    }
    "pos-vendor.example/api/merchant/pos_commands.php" ->
        if (r.method == "GET") ok("commands" to org.json.JSONArray(commands))
        else if (commands.removeAll { it.optInt("id") == r.json.optInt("id") }) ok() else fail(404, "No such command")
    "pos-server.example/api/merchant/pos_customers.php" -> page(customers, r.query["since"], "customers")
    else -> fail(404, "Not found")
}

fun licence(r: Req): Reply = when (r.path) {
    "api/activate.php" -> fail(403, "This licence key is not valid.")
    "api/link.php" -> fail(403, "This till is not licensed, so it can't be linked to a restaurant.")
    else -> fail(404, "Not found")
}

/** pos_sync.php on the back office and the restaurant site: one order store. */
fun ServerStandIn.posSync(b: org.json.JSONObject): Reply {
    val key = "${b.optString("pos_order_id")}|${b.optString("created_at")}"
    return when (b.optString("action")) {
        "delete" -> { orders.remove(key); ok() }
        "update_payment" -> orders[key]?.let {
            it.put("payment_method", b.opt("payment_method")).put("amount_paid", b.opt("amount_paid")); ok()
        } ?: fail(404, "No such order")
        "" -> if (b.optString("pos_order_id").isEmpty() || b.optString("created_at").isEmpty()) fail(400, "Missing pos_order_id or created_at")
        else {
            // A re-post is an update; what dispatch recorded for the order stays.
            orders[key]?.let { old -> for (k in listOf("driver_id", "driver_name", "delivered_at")) if (old.has(k)) b.put(k, old.get(k)) }
            orders[key] = b; ok()
        }
        else -> fail(400, "Unknown action")
    }
}

/** An edit or delete made in the back office: changes the stored order and joins the change feed. */
fun ServerStandIn.backOfficeChange(action: String, c: org.json.JSONObject): Reply {
    val key = "${c.optString("pos_order_id")}|${c.optString("created_at")}"
    val o = orders[key] ?: return fail(404, "No such order")
    if (action == "delete") orders.remove(key) else {
        for (k in listOf("items", "delivery_charge", "payment_method")) if (c.has(k)) o.put(k, c.get(k))
        if (c.has("tax")) o.put("tax_amount", c.get("tax"))
        o.put("total", if (c.has("total")) c.getDouble("total") else r2(o.optJSONArray("items").list()
            .sumOf { it.optDouble("line_total", 0.0) } + o.optDouble("delivery_charge", 0.0) - o.optDouble("discount_amount", 0.0)))
        if (o.optString("payment_method") in listOf("cash", "card")) o.put("amount_paid", o.getDouble("total"))
    }
    changes += obj("seq" to nextId(), "action" to action, "pos_order_id" to c.optString("pos_order_id"),
        "ordered_at" to c.optString("created_at"), "items" to o.optJSONArray("items"),
        "delivery_charge" to o.optDouble("delivery_charge", 0.0), "total" to o.optDouble("total", 0.0),
        "tax" to o.optDouble("tax_amount", 0.0), "payment_method" to o.optString("payment_method"))
    return ok()
}

fun ServerStandIn.menuReply(): Reply {
    val items = menu.optJSONArray("items").list().map { org.json.JSONObject(it.toString()).put("stock_qty", stock[it.optInt("id")] ?: 0) }
    return ok("version" to "$menuVersion", "categories" to menu.optJSONArray("categories"),
        "items" to org.json.JSONArray(items), "option_sets" to menu.optJSONArray("option_sets"))
}

/** A full menu from the till: keeps known ids, gives new rows ids, links by key, bumps the version. */
fun ServerStandIn.snapshot(b: org.json.JSONObject): Reply {
    val ids = mapOf("categories" to obj(), "items" to obj(), "option_sets" to obj())
    fun idOf(section: String, row: org.json.JSONObject): Int =
        (row.optInt("id").takeIf { it > 0 } ?: nextId()).also { ids.getValue(section).put(row.optString("key"), it) }
    val cats = b.optJSONArray("categories").list().map {
        obj("id" to idOf("categories", it), "name" to it.optString("name"), "color" to it.optString("color"), "sort_order" to it.optInt("sort"))
    }
    val items = b.optJSONArray("items").list().map {
        obj("id" to idOf("items", it), "name" to it.optString("name"), "price" to it.optDouble("price"),
            "category_id" to ids.getValue("categories").optInt(it.optString("catkey")), "color" to it.optString("color"),
            "available" to it.optBoolean("available", true), "sort_order" to it.optInt("sort"),
            "vat_mode" to it.optString("vat_mode", "standard"), "vat_rate" to it.optDouble("vat_rate", 0.0),
            "track_stock" to it.optBoolean("track_stock"))
    }
    val sets = b.optJSONArray("option_sets").list().map { s ->
        val keys = s.optJSONArray("item_keys") ?: org.json.JSONArray()
        obj("id" to idOf("option_sets", s), "name" to s.optString("name"), "color" to s.optString("color"),
            "available" to s.optBoolean("available", true),
            "items" to org.json.JSONArray(s.optJSONArray("choices").list().map { obj("name" to it.optString("name"), "extra_charge" to it.optDouble("price", 0.0)) }),
            "menu_item_ids" to org.json.JSONArray((0 until keys.length()).mapNotNull { ids.getValue("items").optInt(keys.optString(it)).takeIf { id -> id > 0 } }))
    }
    menu = obj("categories" to org.json.JSONArray(cats), "items" to org.json.JSONArray(items), "option_sets" to org.json.JSONArray(sets))
    return ok("ids" to obj(*ids.map { it.key to it.value }.toTypedArray()), "version" to "${++menuVersion}")
}

/** Stock moves: "sale" is a signed delta, "set" an absolute count; a move id counts once. */
fun ServerStandIn.stockMoves(b: org.json.JSONObject): Reply {
    val touched = obj()
    for (m in b.optJSONArray("moves").list()) {
        val item = m.optInt("item_id")
        if (movesSeen.add(m.optString("id"))) {
            val qty = m.optInt("qty")
            stock[item] = if (m.optString("kind") == "set") qty else maxOf(0, (stock[item] ?: 0) - qty)
        }
        touched.put("$item", stock[item] ?: 0)
    }
    return ok("stock" to touched)
}
