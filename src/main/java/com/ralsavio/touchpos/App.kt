/*
 * Sets up shared app state. On creation it publishes itself as instance, opens the database, loads
 * the stored settings into the settings flow, and then starts the web and payment services. The
 * companion's flows are shared by the whole process, and settings always holds what the database
 * returns.
 */
package com.ralsavio.touchpos

import android.app.Application
import com.ralsavio.touchpos.data.AppSettings
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.Staff
import com.ralsavio.touchpos.net.WebZoneService
import com.ralsavio.touchpos.pay.SumUpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow

/** Jednoduchý sdílený stav aplikace v paměti. */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Runs before the Db.shared reads below and in the companion helpers.
        Db.get(this)
        settings.value = Db.shared.getSettings()
        WebZoneService.init()
        SumUpManager.init()
    }

    companion object {
        /**
         * Reading it before onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var instance: App
        private set

        /** Korutiny na hlavním vlákně. */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        val settings = MutableStateFlow(AppSettings())
        val currentStaff = MutableStateFlow<Staff?>(null)
        val menuVersion = MutableStateFlow(0)
        val notice = MutableStateFlow("")
        val zClosed = MutableStateFlow(0)

        /**
         * StateFlow skips equal values, so posting the message that is already current emits
         * nothing new.
         */
        fun notify(msg: String) { notice.value = msg }

        fun reloadSettings() { settings.value = Db.shared.getSettings() }

        fun saveSettings(s: AppSettings) {
            Db.shared.saveSettings(s)
            // Settings are read back from the database rather than taking s as given, so the flow
            // holds the stored form.
            settings.value = Db.shared.getSettings()
        }
    }
}
