package com.ralsavio.touchpos.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Minimal HTTP client (GET / POST-JSON) on coroutines.
 *  - `null` = transport error/timeout → the caller keeps its local cache
 */
object Http {

    /** `null` = network error/timeout. `code` = HTTP status; `body` = raw response (caller decodes). */
    class Response(val code: Int, val body: String) {
        /**
         * Only 2xx counts as ok, yet 3xx to 5xx still yield a Response rather than null.
         */
        val ok: Boolean get() = code in 200..299
        /**
         * Gives null when the body is empty or not a JSON object, such as an array or an HTML
         * error page.
         */
        fun json(): JSONObject? = try { JSONObject(body) } catch (e: Exception) { null }
    }

    suspend fun get(url: String, bearer: String? = null, timeoutMs: Int = 15_000): Response? =
        request("GET", url, null, bearer, timeoutMs)

    suspend fun post(url: String, body: Any, bearer: String? = null, timeoutMs: Int = 15_000): Response? =
        request("POST", url, body, bearer, timeoutMs)

    private suspend fun request(
        method: String, url: String, body: Any?, bearer: String?, timeoutMs: Int,
    ): Response? = withContext(Dispatchers.IO) {
        try {
            val c = (URL(target(url)).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = timeoutMs; readTimeout = timeoutMs
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "RalsaVioTouchPOS-Android")
                if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // The body must be written before responseCode is read, because reading the
                    // code is what completes the exchange.
                    outputStream.use { it.write(toJson(body).toByteArray(Charsets.UTF_8)) }
                }
            }
            val code = c.responseCode
            // errorStream can be null when the server sends no body, and the elvis below then
            // yields empty text.
            val s = if (code in 200..299) c.inputStream else c.errorStream
            val text = s?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            c.disconnect()
            Response(code, text)
        } catch (e: Exception) { null }  // offline / timeout / DNS
    }

    /** With the JVM property touchpos.server set (the server stand-in), https://HOST/PATH goes to <it>/HOST/PATH. */
    fun target(url: String): String = System.getProperty("touchpos.server")?.let { it.trimEnd('/') + "/" + url.removePrefix("https://") } ?: url

    /**
     * Maps and lists are converted recursively through wrap, and map keys are stringified with
     * toString.
     */
    fun toJson(v: Any?): String = when (v) {
        null -> "null"
        is JSONObject -> v.toString()
        is JSONArray -> v.toString()
        is Map<*, *> -> JSONObject().apply { for ((k, x) in v) put(k.toString(), wrap(x)) }.toString()
        is List<*> -> JSONArray().apply { for (x in v) put(wrap(x)) }.toString()
        else -> JSONObject.wrap(v).toString()   // handles strings / numbers / bool
    }

    private fun wrap(x: Any?): Any = when (x) {
        // Null becomes JSONObject.NULL because JSONObject.put with null removes the key instead of
        // storing JSON null.
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().apply { for ((k, v) in x) put(k.toString(), wrap(v)) }
        is List<*> -> JSONArray().apply { for (v in x) put(wrap(v)) }
        else -> x
    }
}
