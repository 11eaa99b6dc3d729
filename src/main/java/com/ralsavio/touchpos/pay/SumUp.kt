package com.ralsavio.touchpos.pay

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import com.sumup.merchant.reader.api.SumUpAPI
import com.sumup.merchant.reader.api.SumUpCardReaderPageContract
import com.sumup.merchant.reader.api.SumUpCheckoutContract
import com.sumup.merchant.reader.api.SumUpLoginContract
import com.sumup.merchant.reader.api.SumUpPayment

import kotlinx.coroutines.launch

/** Composable wiring the SumUp login, checkout and card reader launchers. After a login result,
 *  SumUp's own logged-in state is polled before a pending charge is resumed. */
@Composable
fun rememberSumUp(
    onCharged: (String?) -> Unit = {},   // null = sale succeeded, else error message
    onLogin: (String?) -> Unit = {}
): SumUpLaunchers {
    val checkout = rememberLauncherForActivityResult(SumUpCheckoutContract()) {
        onCharged(SumUpManager.error(it))
    }
    // SumUpManager.loggedIn is the source of truth for the held session.
    val pendingPayment = remember { mutableStateOf<SumUpPayment?>(null) }
    val scope = rememberCoroutineScope()
    val login = rememberLauncherForActivityResult(SumUpLoginContract()) { r ->
        val resultErr = SumUpManager.error(r, "SumUp login")
        scope.launch {
            // Poll several times instead of trusting a single post-result check.
            for (delay in listOf(0L, 400L, 1000L, 2000L)) {
                // Delays add up, so login is checked about 0, 0.4, 1.4 and 3.4 seconds after the
                // result before giving up.
                if (delay > 0) kotlinx.coroutines.delay(delay)
                SumUpManager.refresh()
                if (SumUpManager.loggedIn.value) break
            }
            // A logged-in session overrides any error reported in the login result.
            val err = if (SumUpManager.loggedIn.value) null
                      else resultErr ?: "SumUp didn't finish the login. Try LOG IN TO SUMUP again."
            onLogin(err)
            val p = pendingPayment.value
            // The pending payment is cleared before resuming, so a later login never charges it a
            // second time.
            pendingPayment.value = null
            if (p != null) {
                if (err == null) checkout.launch(p) else onCharged(err)   // resume sale or surface failure
            }
        }
    }

    // Runtime permissions the SDK needs.
    var afterPerms by remember { mutableStateOf<(() -> Unit)?>(null) }
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The callback is cleared before it runs, so it fires once, and it runs whether or not the
        // permissions were granted.
        val then = afterPerms; afterPerms = null; then?.invoke()
    }
    fun withPermissions(then: () -> Unit) {
        val missing = SumUpManager.missingPermissions()
        if (missing.isEmpty()) then() else { afterPerms = then; permLauncher.launch(missing.toTypedArray()) }
    }
    // The reader page's result is ignored; only the session state is refreshed.
    val reader = rememberLauncherForActivityResult(SumUpCardReaderPageContract()) { SumUpManager.refresh() }
    return remember(checkout, login, reader, permLauncher) {
        SumUpLaunchers(
            { withPermissions { login.launch(SumUpManager.loginRequest()) } },
            { amount, currency, title ->
                val payment = SumUpManager.payment(amount, currency, title)
                withPermissions {
                    SumUpManager.refresh()
                    if (SumUpManager.loggedIn.value) {
                        // Preparing for checkout is best-effort; failures are ignored.
                        try { SumUpAPI.prepareForCheckout() } catch (_: Throwable) {}
                        checkout.launch(payment)
                    } else {
                        // Only one payment can wait for login; a second charge before the result
                        // replaces the first.
                        pendingPayment.value = payment; login.launch(SumUpManager.loginRequest())  // log in, then resume
                    }
                }
            },
            { withPermissions { reader.launch(null) } }
        )
    }
}
