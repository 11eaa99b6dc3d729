package com.ralsavio.touchpos.net

import com.ralsavio.touchpos.data.PostcodeEntry
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Delivery-postcode lookup via postcodes.io. The town found is returned as a hint
 * for the address field. A "looks like a UK postcode" check is offered separately.
 */
object PostcodeLookup {

    private const val API = "https://api.postcodes.io/postcodes"

    /** UK postcode shape. */
    private val UK = Regex("^[A-Z]{1,2}[0-9][A-Z0-9]?\\s?[0-9][A-Z]{2}$")

    /**
     * Input is trimmed and upper-cased first, and the space between the two halves is optional, so
     * " sw1a1aa " matches.
     */
    fun looksLikeUkPostcode(s: String): Boolean = UK.matches(s.trim().uppercase())

    /**
     * Look up a postcode. Returns matching entries. Falls back to the autocomplete endpoint
     * + a bulk lookup when /postcodes gives no exact hit.
     */
    suspend fun lookup(postcode: String): List<PostcodeEntry> {
        // Only plain spaces are removed, so "sw1a 1aa" and "SW1A1AA" give the same key, SW1A1AA.
        val key = postcode.replace(" ", "").uppercase()
        if (key.isEmpty()) return emptyList()
        val encoded = URLEncoder.encode(key, "UTF-8")

        // Direct exact lookup first.
        val direct = Http.get("$API/$encoded", timeoutMs = 8000)
        if (direct != null && direct.ok) {
            // An ok response without a "result" object falls through to the autocomplete path and
            // does not return empty.
            direct.json()?.optJSONObject("result")?.let { return listOf(entry(it)) }
        }

        // Autocomplete fallback - gives a list of candidates, then bulk-lookup them.
        val ac = Http.get("$API/$encoded/autocomplete", timeoutMs = 8000)
        val candidates = if (ac != null && ac.ok) {
            ac.json()?.optJSONArray("result")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }
            }
        } else null
        // A failed, empty or all-blank autocomplete answer ends here, with no bulk request sent.
        if (candidates.isNullOrEmpty()) return emptyList()

        val bulk = Http.post(API, body = mapOf("postcodes" to candidates), timeoutMs = 8000)
        val rows = if (bulk != null && bulk.ok) bulk.json()?.optJSONArray("result") else null
        val out = mutableListOf<PostcodeEntry>()
        if (rows != null) {
            for (i in 0 until rows.length()) {
                // Each bulk row wraps its own "result"; rows whose result is null or missing are
                // skipped.
                rows.optJSONObject(i)?.optJSONObject("result")?.let { out += entry(it) }
            }
        }
        return out
    }

    private fun entry(r: JSONObject): PostcodeEntry {
        // optString yields "null" for JSON nulls; treat those as missing.
        val town = r.str("admin_district").ifEmpty { r.str("parish") }
        val county = r.optString("admin_county").takeIf { it != "null" } ?: ""
        // The hint is "town, county", whichever one is present, or "" when neither is.
        val hint = when {
            county.isEmpty() -> town
            town.isEmpty() -> county
            else -> "$town, $county"
        }
        return PostcodeEntry("", r.optString("postcode"), hint)
    }
}
