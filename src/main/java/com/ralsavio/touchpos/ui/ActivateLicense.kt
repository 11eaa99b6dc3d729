/*
 * Sends the typed key to LicenseService, then clears busy; if activate throws, busy stays true.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

import com.ralsavio.touchpos.net.LicenseService

internal suspend fun activateLicense(key: MutableState<String>, busy: MutableState<Boolean>) {
    LicenseService.activate(key.value)
    busy.value = false
}
