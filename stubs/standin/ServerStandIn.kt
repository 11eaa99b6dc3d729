// Stand-in for every server the till calls: one HTTP server on 127.0.0.1
// that takes https://HOST/PATH as http://127.0.0.1:PORT/HOST/PATH (the app's -Dtouchpos.server
// setting) and dispatches on HOST. This file holds the server, the shared state and the admin API
// that feeds in what comes from outside the till in real life; the hosts live in VendorHosts.kt,
// RestaurantSite.kt and PublicHosts.kt.
//
// Admin API: POST /_admin/<what> with a JSON body (see feed() for each <what>), GET /_admin/state
// shows everything held. A seed file is one JSON object {"<what>": body, ...}. From code:
// ServerStandIn.start(port = 0, seed = file), then .feed(what, body), .state(), .stop(), .start().
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class Req(val method: String, val host: String, val path: String, val query: Map<String, String>,
          val body: String, val bearer: String) {
    val json: JSONObject by lazy { try { JSONObject(body) } catch (e: Exception) { JSONObject() } }
}

class Reply(val code: Int, val bytes: ByteArray, val type: String = "application/json")

fun reply(code: Int, o: JSONObject) = Reply(code, o.toString().toByteArray())
fun ok(vararg kv: Pair<String, Any?>) = reply(200, obj("success" to true, *kv))
fun fail(code: Int, message: String) = reply(code, obj("success" to false, "error" to message, "message" to message))
fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { for ((k, v) in kv) put(k, v ?: JSONObject.NULL) }
fun JSONArray?.list(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(Date())
fun r2(v: Double) = Math.round(v * 100) / 100.0

class ServerStandIn private constructor(var port: Int) {
    private var http: HttpServer? = null
    private val lock = Any()
    val url: String get() = "http://127.0.0.1:$port"

    // ── State (one restaurant, one licence) ──
    /** Orders posted to pos_sync, by "pos_order_id|created_at"; also carries driver/delivery fields. */
    val orders = LinkedHashMap<String, JSONObject>()
    /** Z reports by host, then by date. */
    val zReports = JSONObject()
    /** Back-office change feed (seq-ordered) read by pos_order_changes.php. */
    val changes = ArrayList<JSONObject>()
    var menu = obj("categories" to JSONArray(), "items" to JSONArray(), "option_sets" to JSONArray())
    var menuVersion = 1
    val stock = HashMap<Int, Int>()
    val movesSeen = HashSet<String>()
    val commands = ArrayList<JSONObject>()
    /** Customer registry rows (seq-ordered; a change moves a row to the end with a new seq). */
    val customers = ArrayList<JSONObject>()
    val webOrders = LinkedHashMap<Int, JSONObject>()
    var drivers = JSONArray()
    /** Deliveries of web orders: do_id, order_id, driver_id, completed_at once delivered. */
    val deliveries = ArrayList<JSONObject>()
    val positions = LinkedHashMap<Int, JSONObject>()
    val vatSaved = HashMap<String, JSONObject>()
    var zones = JSONArray()
    val postcodes = LinkedHashMap<String, JSONObject>()
    var update: JSONObject? = null
    var apk = ByteArray(0)
    private var lastId = 0L
    /** Ids and feed cursors: one rising counter. */
    fun nextId(): Int = (++lastId).toInt()

    @Synchronized fun start(): ServerStandIn {
        if (http == null) http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { serve(it) }
            start()
            port = address.port
        }
        return this
    }

    /** Goes down (state is kept); start() brings it back on the same port. */
    @Synchronized fun stop() { http?.stop(0); http = null }

    private fun serve(ex: HttpExchange) {
        val r = try {
            val uri = ex.requestURI
            val parts = uri.rawPath.removePrefix("/").split("/", limit = 2)
            val query = (uri.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                val kv = it.split("=", limit = 2)
                URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
            }
            val req = Req(ex.requestMethod, parts[0].lowercase(), parts.getOrElse(1) { "" }, query,
                ex.requestBody.readBytes().toString(Charsets.UTF_8),
                ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: "")
            synchronized(lock) { route(req) }
        } catch (e: Exception) { fail(500, "Stand-in error: $e") }
        ex.responseHeaders.set("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, if (r.bytes.isEmpty()) -1 else r.bytes.size.toLong())
        ex.responseBody.use { it.write(r.bytes) }
    }

    private fun route(r: Req): Reply = when {
        r.host == "_admin" -> if (r.method == "GET") reply(200, stateLocked()) else feedLocked(r.path, r.body)
        r.host == "licence.example" -> licence(r)
        r.host == "api.postcodes.io" -> postcodeApi(r)
        r.host == "updates.example" -> updates(r)
        r.host.endsWith(".pos-vendor.example") && r.path == "api/app_settings.php" -> site(r)
        r.bearer.isEmpty() -> fail(401, "Missing bearer token")
        r.host.endsWith(".pos-vendor.example") -> site(r)
        else -> vendor(r)
    }

    /** Feeds what comes from outside the till; body is a JSON object or array (text or org.json). */
    fun feed(what: String, body: Any): JSONObject = synchronized(lock) {
        JSONObject(String(feedLocked(what, body.toString()).bytes))
    }

    fun state(): JSONObject = synchronized(lock) { stateLocked() }

    private fun feedLocked(what: String, text: String): Reply {
        val many = text.trim().startsWith("[")
        val rows = if (many) JSONArray(text).list() else listOf(JSONObject(text))
        val one = rows.firstOrNull() ?: JSONObject()
        return when (what) {
            // Customers' web orders: id, order_number, status and created_at are filled in when absent.
            "web_orders" -> ok("ids" to JSONArray(rows.map { addWebOrder(it) }))
            // Back-office edit of a synced order: {pos_order_id, created_at, items?, delivery_charge?, tax?, payment_method?, total?}
            "order_edit" -> backOfficeChange("edit", one)
            "order_delete" -> backOfficeChange("delete", one)
            // A back-office menu in the GET shape (ids given); stock_qty sets the level of tracked items.
            "menu" -> {
                menu = one
                for (i in one.optJSONArray("items").list()) if (i.has("stock_qty")) stock[i.getInt("id")] = i.getInt("stock_qty")
                lastId = maxOf(lastId, (one.optJSONArray("categories").list() + one.optJSONArray("items").list() +
                    one.optJSONArray("option_sets").list()).maxOfOrNull { it.optLong("id") } ?: 0)
                ok("version" to "${++menuVersion}")
            }
            // Queued commands: {type}; each gets an id.
            "commands" -> ok("ids" to JSONArray(rows.map { c -> nextId().also { commands += JSONObject(c.toString()).put("id", it) } }))
            // Registry customers (id allocated when absent; {id, deleted:true} is a tombstone).
            "customers" -> ok("ids" to JSONArray(rows.map { c ->
                val id = c.optInt("id").takeIf { it > 0 } ?: nextId()
                customers.removeAll { it.optInt("id") == id }
                customers += JSONObject(c.toString()).put("id", id).put("seq", nextId())
                id
            }))
            "drivers" -> { drivers = JSONArray(rows); ok() }
            // Driver app positions: {driver_id, lat, lng, age_sec?}.
            "driver_positions" -> { for (p in rows) positions[p.getInt("driver_id")] = p; ok() }
            // The driver app's outcome on a till order: {pos_order_id, created_at, driver_id, driver_name, payment_method, amount_paid, delivered}
            "pos_delivery" -> {
                val o = orders["${one.optString("pos_order_id")}|${one.optString("created_at")}"] ?: return fail(404, "No such order")
                for (k in listOf("driver_id", "driver_name", "payment_method", "amount_paid")) if (one.has(k)) o.put(k, one.get(k))
                if (one.optBoolean("delivered")) o.put("delivered_at", now())
                ok()
            }
            "postcodes" -> { for (p in rows) postcodes[p.getString("postcode").replace(" ", "").uppercase()] = p; ok() }
            "zones" -> { zones = JSONArray(rows); ok() }
            // Published update: {versionCode, versionName?, notes?, apk_base64, sha256? (else computed)}
            "update" -> {
                apk = Base64.getDecoder().decode(one.optString("apk_base64"))
                update = JSONObject(one.toString()).apply {
                    remove("apk_base64")
                    put("url", "https://updates.example/pos/download/android/TouchPOS-${getInt("versionCode")}.apk")
                    if (!has("sha256")) put("sha256", sha256(apk))
                }
                ok("update" to update)
            }
            else -> fail(404, "Unknown admin path $what")
        }
    }

    private fun stateLocked() = obj("orders" to JSONArray(orders.values), "z_reports" to zReports,
        "changes" to JSONArray(changes), "menu" to JSONObject(menuReply().bytes.toString(Charsets.UTF_8)),
        "commands" to JSONArray(commands), "customers" to JSONArray(customers),
        "web_orders" to JSONArray(webOrders.values), "drivers" to drivers, "deliveries" to JSONArray(deliveries),
        "positions" to JSONArray(positions.values), "vat" to JSONObject(vatSaved as Map<*, *>), "zones" to zones,
        "postcodes" to JSONArray(postcodes.values), "update" to update)

    fun zReport(r: Req): Reply {
        (zReports.optJSONObject(r.host) ?: JSONObject().also { zReports.put(r.host, it) }).put(r.json.optString("date"), r.json)
        return ok()
    }

    /** A page of a seq-ordered feed after cursor [since]. */
    fun page(rows: List<JSONObject>, since: String?, name: String): Reply {
        val after = since?.toLongOrNull() ?: 0
        val newer = rows.filter { it.getLong("seq") > after }
        val page = newer.take(50)
        return ok(name to JSONArray(page), "cursor" to "${page.lastOrNull()?.getLong("seq") ?: after}", "more" to (newer.size > 50))
    }

    companion object {
        fun start(port: Int = 0, seed: File? = null): ServerStandIn {
            val s = ServerStandIn(port)
            seed?.let { f -> JSONObject(f.readText()).let { j -> j.keys().forEach { s.feed(it, j.get(it)) } } }
            return s.start()
        }

        /** Start command: java -cp <app classes + android-all> standin.ServerStandIn [port] [seed.json] */
        @JvmStatic fun main(args: Array<String>) {
            val s = start(args.getOrNull(0)?.toInt() ?: 8787, args.getOrNull(1)?.let { File(it) })
            println("Server stand-in on ${s.url} (run the app with -Dtouchpos.server=${s.url})")
        }
    }
}
