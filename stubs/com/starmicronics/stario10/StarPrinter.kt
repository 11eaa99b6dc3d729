/*
 * Stand-in for the StarIO10 SDK's connection classes (Star printers over LAN), which no registry here
 * serves. It reaches no printer: printAsync keeps the last document it was given, and prints nothing.
 */
package com.starmicronics.stario10

import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

enum class InterfaceType { Lan }

class StarConnectionSettings(val interfaceType: InterfaceType, val identifier: String)

class StarPrinter(val connectionSettings: StarConnectionSettings, @Suppress("UNUSED_PARAMETER") context: Context) {
    fun openAsync(): Deferred<Unit> = CompletableDeferred(Unit)

    fun printAsync(commands: String): Deferred<Unit> {
        lastIdentifier = connectionSettings.identifier
        lastDocument = commands
        return CompletableDeferred(Unit)
    }

    fun closeAsync(): Deferred<Unit> = CompletableDeferred(Unit)

    companion object {
        /** The printer address and the commands of the last document printed. */
        @Volatile var lastIdentifier: String? = null
        @Volatile var lastDocument: String? = null
    }
}
