/*
 * Stand-in for SumUp's card-reader SDK (login, checkout, reader page), which no registry here
 * serves. It is a payment service that reaches no card reader: nobody is logged in, a login fails
 * and a checkout answers "not logged in", through the result extras the real SDK uses
 * ("smp-result-code", "smp-message"). Only test code sets [SumUpAPI.loggedIn], and then a
 * checkout answers paid.
 */
package com.sumup.merchant.reader.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract
import java.math.BigDecimal

object SumUpAPI {
    @JvmStatic var loggedIn = false
    @JvmStatic fun isLoggedIn(): Boolean = loggedIn
    @JvmStatic fun logout() { loggedIn = false }
    @JvmStatic fun prepareForCheckout() {}
}

class SumUpLogin private constructor(val affiliateKey: String) {
    class Builder(private val key: String) { fun build() = SumUpLogin(key) }
    companion object { @JvmStatic fun builder(affiliateKey: String) = Builder(affiliateKey) }
}

class SumUpPayment private constructor(
    val total: BigDecimal?, val currency: Currency?, val title: String?, val foreignTransactionId: String?,
) {
    enum class Currency { EUR, USD, GBP }
    class Builder {
        private var total: BigDecimal? = null; private var currency: Currency? = null
        private var title: String? = null; private var id: String? = null
        fun total(v: BigDecimal) = apply { total = v }
        fun currency(v: Currency) = apply { currency = v }
        fun title(v: String) = apply { title = v }
        fun foreignTransactionId(v: String) = apply { id = v }
        fun skipSuccessScreen() = this
        fun build() = SumUpPayment(total, currency, title, id)
    }
    companion object { @JvmStatic fun builder() = Builder() }
}

/** Every contract answers at once with the SDK's result extras; no activity is started. */
abstract class SumUpContract<I> : ActivityResultContract<I, ActivityResult>() {
    override fun createIntent(context: Context, input: I): Intent = Intent("com.sumup.standin.NO_READER")
    override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)
    override fun getSynchronousResult(context: Context, input: I): SynchronousResult<ActivityResult> =
        SynchronousResult(answer(input))
    abstract fun answer(input: I): ActivityResult
    protected fun result(code: Int, message: String) = ActivityResult(
        if (code == 1) Activity.RESULT_OK else Activity.RESULT_CANCELED,
        Intent().putExtra("smp-result-code", code).putExtra("smp-message", message))
}

class SumUpLoginContract : SumUpContract<SumUpLogin>() {
    override fun answer(input: SumUpLogin) = result(2, "No SumUp card reader service is available on this till")
}

class SumUpCheckoutContract : SumUpContract<SumUpPayment>() {
    override fun answer(input: SumUpPayment) =
        if (SumUpAPI.loggedIn) result(1, "Transaction successful") else result(8, "Not logged in")
}

class SumUpCardReaderPageContract : SumUpContract<Unit?>() {
    override fun answer(input: Unit?) = result(8, "Not logged in")
}
