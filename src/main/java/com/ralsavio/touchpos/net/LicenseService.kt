package com.ralsavio.touchpos.net

import android.content.Context
import android.content.SharedPreferences
import com.ralsavio.touchpos.App
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The till's licence. Without a key the till runs a 14-day free trial counted from its first start;
 * a stored key is checked with the licence server. The key and the trial start are kept in the
 * SharedPreferences file "licence". Back-office syncs send [validKey], which is empty unless the
 * licence server has confirmed the key.
 */
object LicenseService {
    private const val LICENCE_API = "https://licence.example/api/"
    private const val PREFS = "licence"
    private const val TRIAL_DAYS = 14
    private const val DAY_MS = 86_400_000L

    private val state = MutableStateFlow<LicenseStatus>(LicenseStatus.Checking)
    val status: StateFlow<LicenseStatus> get() = state

    /** The stored key while the licence is valid, "" otherwise (trial included). */
    val validKey: String get() = if (state.value is LicenseStatus.Valid) getStoredKey() else ""

    private fun prefs(): SharedPreferences = App.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isKeyStored(): Boolean = getStoredKey().isNotEmpty()

    fun getStoredKey(): String = prefs().getString("key", "") ?: ""

    /** Records the trial start on the first run; without a key the trial state is known at once. */
    fun init() {
        if (!isKeyStored()) state.value = trialStatus()
    }

    private fun trialStatus(): LicenseStatus {
        val p = prefs()
        if (!p.contains("trialStart")) p.edit().putLong("trialStart", System.currentTimeMillis()).apply()
        val now = System.currentTimeMillis()
        val start = p.getLong("trialStart", now)
        // A start later than now (a clock set ahead, then back) ends the trial rather than lengthening it.
        if (start > now) return LicenseStatus.TrialExpired
        val used = (now - start) / DAY_MS
        val left = (TRIAL_DAYS - used).toInt()
        return if (left > 0) LicenseStatus.TrialActive(left) else LicenseStatus.TrialExpired
    }

    /** Checks the stored key with the licence server, or the trial when there is none; [recheck]
     *  marks the periodic calls, which check again just the same. */
    suspend fun checkOnLaunch(@Suppress("UNUSED_PARAMETER") recheck: Boolean = false): LicenseStatus {
        val key = getStoredKey()
        state.value = if (key.isEmpty()) trialStatus() else verify(key)
        return state.value
    }

    private suspend fun verify(key: String): LicenseStatus {
        val res = Http.post(LICENCE_API + "activate.php", mapOf("key" to key), bearer = key) ?: return LicenseStatus.NoInternet
        val body = res.json() ?: return LicenseStatus.Invalid("error", "The licence server gave no answer (HTTP ${res.code}).")
        return if (res.ok && body.bool("success", false)) {
            LicenseStatus.Valid(body.str("status", "active"), body.int("days_remaining", 0), body.str("warning").ifEmpty { null })
        } else {
            LicenseStatus.Invalid(body.str("status", "invalid"), body.str("message", "This licence key isn't valid."))
        }
    }

    /** Stores the key and checks it; returns the error text, or null when the licence is valid. */
    suspend fun activate(key: String): String? {
        val k = key.trim().uppercase()
        if (k.isEmpty()) return "Enter your licence key."
        prefs().edit().putString("key", k).apply()
        val s = verify(k)
        state.value = s
        return when (s) {
            is LicenseStatus.Valid -> null
            is LicenseStatus.Invalid -> { prefs().edit().remove("key").apply(); s.message }
            else -> "Can't reach the licence server. Check the internet connection and try again."
        }
    }

    /**
     * Fetches the restaurant linked to the licence and stores its subdomain and tokens in the
     * settings that RestaurantLink reads. Returns the error text, or null when linked.
     */
    suspend fun linkRestaurant(): String? {
        val key = validKey.ifEmpty { return "Activate your licence first." }
        val res = Http.post(LICENCE_API + "link.php", mapOf("key" to key), bearer = key)
            ?: return "Can't reach the licence server."
        val body = res.json()
        if (!res.ok || body == null || !body.bool("success", false)) {
            return body?.str("message")?.ifEmpty { null } ?: "The licence server refused the link (HTTP ${res.code})."
        }
        App.saveSettings(App.settings.value.copy(
            onlineOrdersSubdomain = body.str("subdomain"),
            onlineOrdersToken = body.str("orders_token"),
            restaurantPosToken = body.str("pos_token")))
        RestaurantLink.startServices()
        return null
    }
}
