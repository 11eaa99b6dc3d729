/*
 * Lists each state a license check can report as a closed set, so exhaustive when expressions must
 * handle every case.
 */
package com.ralsavio.touchpos.net

sealed class LicenseStatus {
    data object NotActivated : LicenseStatus()
    data object NoInternet   : LicenseStatus()
    data object Checking     : LicenseStatus()
    /**
     * offlineUntil defaults to 0 when omitted.
     */
    data class Valid(val status: String, val daysRemaining: Int, val warning: String?, val offlineUntil: Long = 0) : LicenseStatus()
    data class TrialActive(val daysRemaining: Int) : LicenseStatus()
    data class Invalid(val status: String, val message: String) : LicenseStatus()
    data object TrialExpired : LicenseStatus()
}
