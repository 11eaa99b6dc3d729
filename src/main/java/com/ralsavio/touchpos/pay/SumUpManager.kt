/*
 * Wraps the card-reader SDK. init starts the driver once and records whether it came up, and later
 * SDK calls are gated on that flag or wrapped in runCatching, so a broken driver only disables
 * card payments. loggedIn mirrors the SDK login state and is recomputed after init and logout;
 * callers build login and payment requests here and turn activity results into messages with
 * error.
 */
package com.ralsavio.touchpos.pay

import androidx.activity.result.ActivityResult
import com.ralsavio.touchpos.App
import com.sumup.merchant.reader.api.SumUpAPI
import com.sumup.merchant.reader.api.SumUpLogin
import com.sumup.merchant.reader.api.SumUpPayment
import com.sumup.reader.sdk.api.SumUpState
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.UUID

/**
 * SumUp card reader. If the SDK fails to initialise, [ready] is false and the app
 * runs fine without card payments.
 */
object SumUpManager {
    private var ready = false
    val loggedIn = MutableStateFlow(false)

    /** Call once (App.onCreate) — initialises the driver and caches the login state. */
    fun init() {
        // init can throw — never let it take the whole app down, just disable card payments.
        ready = runCatching { SumUpState.init(App.instance) }.isSuccess
        refresh()
    }

    val affiliateKey: String get() = App.settings.value.sumupAffiliateKey.trim()
    /**
     * Card payments are offered only when the driver started and a non-blank affiliate key is set;
     * the key is reread from settings on every access.
     */
    val enabled: Boolean get() = ready && affiliateKey.isNotEmpty()

    fun refresh() {
        // Short-circuits to false when the driver isn't ready, and any exception from the SDK also
        // reads as logged out.
        loggedIn.value = runCatching { ready && SumUpAPI.isLoggedIn() }.getOrDefault(false)
    }

    fun logout() { runCatching { SumUpAPI.logout() }; refresh() }

    /** Login request for the SumUp login Activity (host passes it to its launcher). */
    fun loginRequest(): SumUpLogin = SumUpLogin.builder(affiliateKey).build()

    /**
     * Permissions the SDK asks for before connecting to the reader: location, plus
     * Bluetooth scan/connect on API 31+.
     */
    val permissions: Array<String> get() = buildList {
        add(android.Manifest.permission.ACCESS_FINE_LOCATION)
        add(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        // VERSION_CODES.S is API 31, the level where the Bluetooth scan and connect permissions
        // are checked; older releases ask only for location.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            add(android.Manifest.permission.BLUETOOTH_SCAN)
            add(android.Manifest.permission.BLUETOOTH_CONNECT)
        }
    }.toTypedArray()

    fun missingPermissions(): List<String> = permissions.filter {
        App.instance.checkSelfPermission(it) != android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    /** Build a SumUpPayment for [total] titled [title], with a random foreign transaction id. */
    fun payment(total: Double, currencySymbol: String, title: String): SumUpPayment {
        // The double is rounded half-up to two places, e.g. 12.5 becomes 12.50; any symbol other
        // than € or $, including an empty one, charges in GBP.
        return SumUpPayment.builder()
            .total(java.math.BigDecimal.valueOf(total).setScale(2, java.math.RoundingMode.HALF_UP))
            .currency(when (currencySymbol) {
                "€" -> SumUpPayment.Currency.EUR
                "$" -> SumUpPayment.Currency.USD
                else -> SumUpPayment.Currency.GBP
            })
            .title(title)
            .foreignTransactionId(UUID.randomUUID().toString())
            .skipSuccessScreen()
            .build()
    }

    /** Human-readable error for a SumUp activity result, or null if it was a success. */
    fun error(r: ActivityResult, what: String = "Card payment"): String? {
        // A result with no extras is reported as a cancellation.
        val e = r.data?.extras ?: return "$what cancelled"
        // A missing code reads as 0 and falls to the generic branch, giving "Card payment failed
        // (SumUp code 0)" when no message is present.
        val code = e.getInt("smp-result-code", 0)
        val msg = e.getString("smp-message")?.takeIf { it.isNotBlank() }
        android.util.Log.i("TouchPOS", "SumUp $what result code=$code message=$msg")
        return when (code) {
            // Only codes 1 and 11 count as success; every other code, listed or not, yields a
            // message.
            1, 11 -> null
            10 ->
                "SumUp says the affiliate key isn't right for this app. Check that " +
                    "com.ralsavio.touchpos is listed for the key on me.sumup.com."
            6 -> "No internet — the card wasn't charged"
            8 ->
                "Log in to SumUp first (Settings → Card reader)"
            3, 7 ->
                "SumUp needs Location (and Nearby devices) for TouchPOS. Turn them on in " +
                    "Android Settings → Apps → TouchPOS → Permissions, and switch Location on."
            else -> (msg ?: "$what failed") + " (SumUp code $code)"
        }
    }
}
