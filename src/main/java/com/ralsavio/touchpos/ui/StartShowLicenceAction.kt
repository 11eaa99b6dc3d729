/*
 * Invoking it sets showLicence to true, and Compose code reading that state then recomposes.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

private class StartShowLicenceAction(private val showLicence: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showLicence.value = true }
}
