/*
 * Holds the website's delivery zones in a state flow, backed by a JSON array cached in private
 * SharedPreferences. init loads that cache at startup, refresh fetches the restaurant settings,
 * stores the raw array and republishes it, and match picks a zone for an address. Both load paths
 * go through parse, so cached and fresh data are filtered alike.
 */
package com.ralsavio.touchpos.net

import android.content.SharedPreferences
import com.ralsavio.touchpos.App
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The website's delivery zones (name + fee + postcodes). Cached locally so it works
 * offline after one fetch.
 */
object WebZoneService {
    private const val PREFS = "webzones"
    val zones = MutableStateFlow<List<WebZone>>(emptyList())
    /**
     * Set only after a successful fetch, so failed attempts are retried on the next call; kept in
     * memory, so each process start allows one unthrottled fetch.
     */
    private var lastFetch = 0L

    fun init() {
        val raw = App.instance.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
            .getString("zones", null) ?: return
        zones.value = parse(raw)
    }

    /** Refresh from the restaurant's app settings. Throttled to once per 5 min unless forced. Unlinked app → empty. */
    suspend fun refresh(force: Boolean = false) {
        if (!force && System.currentTimeMillis() - lastFetch < 5 * 60_000) return
        val url = RestaurantLink.url("api/app_settings.php")
        if (url == null) {
            zones.value = emptyList()
            App.instance.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
                .edit().remove("zones").apply()
            return
        }
        val res = Http.get(url, timeoutMs = 10_000) ?: return
        if (!res.ok) return
        val j = res.json() ?: return
        val s = j.optJSONObject("settings") ?: j
        // The zones may arrive as a real array or as a JSON-encoded string; anything else returns
        // before the cache or flow is touched.
        val raw = when (val v = s.opt("delivery_zones")) {
            is JSONArray -> v
            is String -> runCatching { JSONArray(v) }.getOrNull() ?: return
            else -> return
        }
        lastFetch = System.currentTimeMillis()
        App.instance.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
            .edit().putString("zones", raw.toString()).apply()
        zones.value = parse(raw.toString())
    }

    /**
     * An exception anywhere in the array yields an empty list for every zone, not just the faulty
     * one.
     */
    private fun parse(raw: String): List<WebZone> = try {
        objects(JSONArray(raw)).mapNotNull { o ->
            val name = str(o, "name").trim()
            // Only enabled zones with a name count.
            if (name.isNotEmpty() && bool(o, "enabled", false)) {
                WebZone(name, dbl(o, "fee", 0.0), str(o, "postcodes"))
            } else null
        }
    } catch (_: Exception) { emptyList() }

    /**
     * Each zone's name and postcodes are whole-word matched against the address;
     * the LONGEST matching token wins.
     */
    fun match(address: String): WebZone? {
        if (address.isBlank()) return null
        var best: WebZone? = null
        var bestLen = 0
        for (z in zones.value) {
            val tokens = (listOf(z.name) + z.postcodes.split(",").map { it.trim() })
            for (t in tokens) {
                if (t.isEmpty()) continue
                // Word boundaries stop a short token matching inside a longer one: postcode AB1
                // does not match an address containing AB12.
                val regex = Regex("\\b" + Regex.escape(t) + "\\b", RegexOption.IGNORE_CASE)
                // The strict comparison keeps the earlier zone on equal-length ties; a name like
                // Riverside (9 chars) beats a postcode like N1 (2) when both appear.
                if (regex.containsMatchIn(address) && t.length > bestLen) {
                    bestLen = t.length
                    best = z
                }
            }
        }
        return best
    }
}
