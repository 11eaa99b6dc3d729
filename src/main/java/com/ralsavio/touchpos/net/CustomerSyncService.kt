package com.ralsavio.touchpos.net

import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Db
import java.net.URLEncoder
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/** Pulls the brand's customer registry from the server (pos_customers.php) into the local mirror.
 *
 *  Every five minutes while running, plus an immediate pull whenever the licence becomes valid.
 */
object CustomerSyncService {
    private const val ENDPOINT = "https://pos-server.example/api/merchant/pos_customers.php"
    private val running = Mutex()
    private var loop: Job? = null
    private var onLicence: Job? = null

    fun start() {
        // Cancelling first keeps a repeated start from running duplicate loops.
        loop?.cancel(); onLicence?.cancel()
        loop = App.scope.launch {
            while (isActive) { sync(); delay(300_000L) }
        }
        onLicence = App.scope.launch {
            // Only a change to valid triggers a pull, not every repeated status emission.
            LicenseService.status.map { it is LicenseStatus.Valid }.distinctUntilChanged().collect { valid ->
                if (valid) sync()
            }
        }
    }

    /** One reconciling pull. Pages the since-cursor from the saved position, at most 50 pages.
     *  Returns quietly on a failed or malformed response — the next attempt retries the same cursor. */
    suspend fun sync() {
        // Overlapping calls from the loop and the licence trigger are skipped, not queued.
        // Returning here happens before try, so unlock runs only for a held lock.
        if (!running.tryLock()) return
        try {
            val licence = LicenseService.validKey.takeIf { it.isNotEmpty() } ?: return
            val db = Db.shared

            // If the licence changed since the last sync, drop the cursor so we re-pull the
            // brand's full registry under the new key.
            if (db.getSetting("CustomerSync.Licence") != licence) {
                db.saveSetting("CustomerSync.Cursor", "")
                db.saveSetting("CustomerSync.Licence", licence)
            }

            var pages = 0
            while (true) {
                val cursor = db.getSetting("CustomerSync.Cursor") ?: ""
                val resp = Http.get("$ENDPOINT?since=${URLEncoder.encode(cursor, "UTF-8")}", bearer = licence, timeoutMs = 30_000)
                val body = resp?.takeIf { it.ok }?.json() ?: return
                // A body without "cursor" counts as malformed. Nothing is applied and the cursor
                // stays put.
                if (!body.has("cursor")) return
                val rows = body.optJSONArray("customers")
                db.applyServerCustomers((0 until (rows?.length() ?: 0)).mapNotNull { rows?.optJSONObject(it) })
                // The cursor is saved only after the rows are applied, so a failure in between
                // re-pulls the same page next time.
                db.saveSetting("CustomerSync.Cursor", body.optString("cursor"))
                if (!body.optBoolean("more")) return
                pages += 1
                // Caps one pass at 50 pages. Later pages resume from the saved cursor on the next
                // pass.
                if (pages >= 50) return
            }
        } finally { running.unlock() }
    }
}
