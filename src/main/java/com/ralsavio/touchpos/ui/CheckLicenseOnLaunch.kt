/*
 * Suspends while LicenseService runs its launch check, returning whatever that call yields.
 */
package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.net.LicenseService

internal suspend fun checkLicenseOnLaunch() = LicenseService.checkOnLaunch()
