package com.ralsavio.touchpos.ui

/**
 * Last-place memory for Settings / Menu Admin, so the screen can be restored
 * instead of restarting from zero on every visit.
 */
object SettingsPlace {
    /** The settings tab last open, or null. */
    var tab: String? = null
    /** Menu admin section last open. */
    var menuPart: String = "Dishes"
    /** Per-tab scroll position (Int). */
    val scroll: MutableMap<String, Int> = mutableMapOf()
}
