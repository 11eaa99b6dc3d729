// Stand-in for the public hosts: api.postcodes.io (lookup, autocomplete and bulk lookup over the
// postcode data fed in) and updates.example (version.json and the APK of the update fed in).
package standin

import java.net.URLDecoder
import java.security.MessageDigest
import org.json.JSONArray

private fun norm(pc: String) = URLDecoder.decode(pc, "UTF-8").replace(" ", "").uppercase()

fun ServerStandIn.postcodeApi(r: Req): Reply {
    val p = r.path.split("/")
    fun found(v: Any?) = reply(200, obj("status" to 200, "result" to v))
    return when {
        // Takes any number of postcodes; api.postcodes.io refuses over 100.
        p == listOf("postcodes") && r.method == "POST" -> found(JSONArray(
            (r.json.optJSONArray("postcodes") ?: JSONArray()).let { a -> (0 until a.length()).map { a.optString(it) } }
                .map { obj("query" to it, "result" to postcodes[norm(it)]) }))
        // Ignores a limit query, which api.postcodes.io honours.
        p.size == 3 && p[0] == "postcodes" && p[2] == "autocomplete" ->
            found(postcodes.filterKeys { it.startsWith(norm(p[1])) }.values.take(10).map { it.getString("postcode") }
                .takeIf { it.isNotEmpty() }?.let { JSONArray(it) })
        p.size == 2 && p[0] == "postcodes" -> postcodes[norm(p[1])]?.let { found(it) }
            ?: reply(404, obj("status" to 404, "error" to "Postcode not found"))
        else -> reply(404, obj("status" to 404, "error" to "Resource not found"))
    }
}

fun ServerStandIn.updates(r: Req): Reply {
    val u = update ?: return fail(404, "Nothing published")
    return when ("https://updates.example/${r.path}") {
        "https://updates.example/pos/download/android/version.json" -> reply(200, u)
        u.getString("url") -> Reply(200, apk, "application/vnd.android.package-archive")
        else -> fail(404, "Not found")
    }
}

fun sha256(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

