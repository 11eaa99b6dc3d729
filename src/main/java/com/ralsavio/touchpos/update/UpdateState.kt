/*
 * The subclasses form a closed set, so a `when` can cover every state without an else branch; only
 * Available, Downloading and Error carry data.
 */
package com.ralsavio.touchpos.update

/** States of the app update check. */
sealed class UpdateState {
    data object None : UpdateState()
    data object Checking : UpdateState()
    data object UpToDate : UpdateState()
    data class Available(val version: String, val notes: String = "") : UpdateState()
    data class Downloading(val percent: Int) : UpdateState()
    data object NeedsPermission : UpdateState()
    data class Error(val message: String) : UpdateState()
}
