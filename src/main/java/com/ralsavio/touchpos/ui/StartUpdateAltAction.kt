/*
 * Invoking it does the same as StartUpdateAction: it calls AppUpdater.start with the held
 * activity.
 */
package com.ralsavio.touchpos.ui

import androidx.activity.ComponentActivity

import com.ralsavio.touchpos.update.AppUpdater

internal class StartUpdateAltAction(private val activity: ComponentActivity) : () -> Unit {
    override fun invoke() = AppUpdater.start(activity)
}
