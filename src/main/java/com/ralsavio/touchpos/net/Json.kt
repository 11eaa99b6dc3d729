/*
 * Reads fields from org.json objects without throwing and falls back to a caller default when a
 * key is absent or JSON null. It also turns a JSONArray into a list of its object elements. Each
 * extension has a top-level twin that takes the object first.
 */
package com.ralsavio.touchpos.net

import kotlin.text.toDoubleOrNull
import org.json.JSONArray
import org.json.JSONObject

// Tolerant org.json helpers: a missing or null field yields the given default.
fun JSONObject.str(k: String, d: String = ""): String = if (has(k) && !isNull(k)) optString(k, d) else d
/**
 * Numeric strings are parsed as double and then truncated, so "3.9" gives 3, while unparsable text
 * gives d.
 */
fun JSONObject.int(k: String, d: Int = 0): Int = if (has(k) && !isNull(k)) {
    when (val v = opt(k)) { is Number -> v.toInt(); else -> v.toString().toDoubleOrNull()?.toInt() ?: d }
} else d
fun JSONObject.dbl(k: String, d: Double = 0.0): Double = if (has(k) && !isNull(k)) {
    when (val v = opt(k)) { is Number -> v.toDouble(); else -> v.toString().toDoubleOrNull() ?: d }
} else d
/**
 * A non-boolean value is true only for "1" or "true", so 0 or "yes" give false rather than the
 * default.
 */
fun JSONObject.bool(k: String, d: Boolean): Boolean = if (has(k) && !isNull(k)) {
    when (val v = opt(k)) { is Boolean -> v; else -> v.toString() == "1" || v.toString() == "true" }
} else d

fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    val out = ArrayList<JSONObject>()
    // Non-object elements are skipped, so the list can be shorter than length().
    for (i in 0 until length()) optJSONObject(i)?.let { out.add(it) }
    return out
}

// The same helpers called with the object first.
@JvmName("strOf") fun str(o: JSONObject, k: String, d: String = ""): String = o.str(k, d)
@JvmName("intOf") fun int(o: JSONObject, k: String, d: Int = 0): Int = o.int(k, d)
@JvmName("dblOf") fun dbl(o: JSONObject, k: String, d: Double = 0.0): Double = o.dbl(k, d)
@JvmName("boolOf") fun bool(o: JSONObject, k: String, d: Boolean): Boolean = o.bool(k, d)
@JvmName("objectsOf") fun objects(a: JSONArray?): List<JSONObject> = a.objects()
