/*
 * Invoking it calls AppUpdater.start with the held activity and does nothing more.
 */
package com.ralsavio.touchpos.ui

import androidx.activity.ComponentActivity

import com.ralsavio.touchpos.update.AppUpdater

internal class StartUpdateAction(private val activity: ComponentActivity) : () -> Unit {
    override fun invoke() = AppUpdater.start(activity)
}
