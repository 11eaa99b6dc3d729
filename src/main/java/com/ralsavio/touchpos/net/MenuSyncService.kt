/*
 * Keeps the local menu and stock levels in step with a remote back office through one endpoint: a
 * GET returns the server menu, and POSTs send stock moves and menu snapshots. start hooks the
 * database's change callbacks to debounced syncs and also runs a 30 s loop. Every path ends in
 * sync, whose mutex lets only one syncCore run at a time, with a flag for one rerun afterwards.
 * syncCore pushes stock, fetches, applies or uploads the menu, then records licence, version and
 * sync time as settings under a MenuSync prefix. App.menuVersion is incremented whenever the local
 * menu was altered.
 */
package com.ralsavio.touchpos.net

import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Db
import com.ralsavio.touchpos.data.ServerMenu
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

@Suppress("unused")
object MenuSyncService {

    /**
     * One address serves every request: fetch uses it with GET, while pushStock and upload POST to
     * it, with an "action" field marking a stock push.
     */
    private const val POS_MENU_SYNC = "https://pos-vendor.example/api/merchant/pos_menu_sync.php?source=backoffice"

    /**
     * Only tryLock is used on this lock, never lock, so a caller never waits for a sync already in
     * progress.
     */
    private val running = Mutex()
    private var loop: Job? = null
    private var debounce: Job? = null
    private var stockDebounce: Job? = null
    /**
     * Set by any sync call that finds the lock held. It is read after unlock, possibly from
     * another coroutine.
     */
    @Volatile
    private var runAgain = false

    /** Begin watching for local changes and syncing on a timer. */
    fun start() {
        // Each local menu edit stamps EditedAt and restarts a 2 s timer. Five edits one second
        // apart therefore lead to a single sync 2 s after the last edit.
        Db.shared.onMenuEditedLocally = {
            set("EditedAt", getNow().toString())
            debounce?.cancel()
            debounce = App.scope.launch {
                delay(2_000)
                sync()
            }
        }
        // Stock changes do not stamp EditedAt, because they travel as pending moves through
        // pushStock rather than in the menu snapshot. Their debounce is shorter, at 1 s.
        Db.shared.onStockChangedLocally = {
            stockDebounce?.cancel()
            stockDebounce = App.scope.launch {
                delay(1_000)
                sync()
            }
        }
        // Cancelling any earlier loop keeps a repeated start from running two 30 s timers.
        loop?.cancel()
        loop = App.scope.launch {
            while (isActive) {
                sync()
                delay(30_000)
            }
        }
    }

    /** Force a re-pull of the authoritative menu. */
    fun forgetVersion() = set("Version", "")

    /** An immediate pull-and-push, returning a message for the user. Only runs once licensed. */
    suspend fun syncNow(): String {
        val key = LicenseService.validKey
        // The licence is checked here only to give a specific message. A true result from sync can
        // also mean another sync was already running.
        if (key.isEmpty()) return "Activate your TouchPOS licence to sync the menu."
        val ok = sync()
        return if (ok) "Menu synced with your TouchPOS Back Office." else "Couldn't reach the Back Office — it will try again by itself."
    }

    /** The whole loop. True when it worked or another sync is already running. */
    suspend fun sync(): Boolean {
        // If a sync is running, the call only flags a rerun and reports success.
        if (!running.tryLock()) {
            runAgain = true
            return true
        }
        try {
            return syncCore()
        } finally {
            running.unlock()
            // The unlock comes first so that the relaunched sync can take the lock. Clearing the
            // flag folds any number of requests made during this run into one follow-up.
            if (runAgain) {
                runAgain = false
                App.scope.launch { sync() }
            }
        }
    }

    private suspend fun syncCore(): Boolean {
        val key = LicenseService.validKey
        if (key.isEmpty()) return false
        // The clock is read before the network calls and saved as SyncedAt at the end. An edit
        // made while this sync runs gets an EditedAt of at least this value, so it still counts as
        // unsynced next time.
        val serverTime = getNow()
        val db = Db.shared

        // Push any stock that changed locally; best-effort, bounded by a 15 s timeout.
        pushStock(key)

        val server = fetch(key) ?: return false

        val lastSync = get("SyncedAt").toIntOrNull() ?: 0
        val lastEdit = get("EditedAt").toIntOrNull() ?: 0
        // The check uses >=, so with SyncedAt 1000 and EditedAt 1000 the edit counts as unsynced.
        // EditedAt 0 means nothing was ever edited.
        val localEditedSinceSync = lastEdit > 0 && lastEdit >= lastSync

        var changed = false
        val hasLocalNew: Boolean // local changes to upload

        when {
            // A different licence than at the last sync: match by name, then push.
            get("Licence") != key -> {
                db.adoptServerMenuByName(server)
                db.applyServerMenu(server, null)
                changed = true
                hasLocalNew = db.hasUnsyncedMenuEntries()
            }

            // Took a menu update from the Back Office.
            server.version != get("Version") -> {
                // Pass the last sync time when there are local edits since then.
                db.applyServerMenu(server, if (localEditedSinceSync) lastSync else null)
                changed = true
                hasLocalNew = localEditedSinceSync || db.hasUnsyncedMenuEntries()
            }

            else -> hasLocalNew = localEditedSinceSync || db.hasUnsyncedMenuEntries()
        }

        // The whole menu snapshot is uploaded, not only the changed entries.
        if (hasLocalNew) {
            val snapshot = db.menuSnapshotBody()
            val result = upload(key, snapshot)
            if (result == null) {
                // Version and SyncedAt are left unsaved, so the next run retries the upload. A
                // server menu already applied is still signalled.
                if (changed) App.menuVersion.value++
                return false
            }
            // result.first maps each section name to keys paired with the online ids the server
            // assigned.
            db.applyMenuOnlineIds(result.first)
            set("Version", result.second)
            // Push stock again now that the online ids are applied.
            pushStock(key)
            changed = true
        } else {
            set("Version", server.version)
        }

        // Levels that moved on the Back Office.
        db.applyServerStock(server.getStock())

        set("Licence", key)
        set("SyncedAt", serverTime.toString())
        // Licence and SyncedAt are saved only on this path. Every early return leaves them
        // unchanged.
        if (changed) App.menuVersion.value++
        return true
    }

    /** Send the local stock moves the server hasn't confirmed yet.
     *  Reconciles to the server's reply; a failure keeps every move for
     *  the next sync. */
    private suspend fun pushStock(key: String) {
        val db = Db.shared
        // Each pending pair holds an id used for deletion and the move that is sent.
        val pending = db.pendingStockMoves()
        if (pending.isEmpty()) return
        val body = mapOf("action" to "stock", "moves" to pending.map { it.second })
        val r = Http.post(POS_MENU_SYNC, body, key, timeoutMs = 15_000)
        // A missing response, a non-ok response or an unparsable body ends the push and keeps
        // every move.
        val j = r?.takeIf { it.ok }?.json() ?: return
        if (!j.optBoolean("success")) return
        // Moves are deleted only after the server reports success, then the levels it returned are
        // applied.
        db.deleteStockMoves(pending.map { it.first })
        db.applyServerStock(stockMap(j.optJSONObject("stock")))
    }

    /**
     * Keys that are not integers are dropped, so {"12":5,"x":3} becomes {12=5}.
     */
    private fun stockMap(o: JSONObject?): Map<Int, Int> {
        if (o == null) return emptyMap()
        return o.keys().asSequence().mapNotNull { k ->
            k.toIntOrNull()?.let { it to o.optInt(k) }
        }.toMap()
    }

    private suspend fun fetch(key: String): ServerMenu? {
        val r = Http.get(POS_MENU_SYNC, key) ?: return null
        val j = (if (r.ok) r.json() else null) ?: return null
        // A reply without "version" counts as a failed fetch.
        if (!j.has("version")) return null

        return ServerMenu(
            categories = j.optJSONArray("categories").objects().map {
                ServerMenu.Cat(
                    id = it.int("id"),
                    name = it.str("name"),
                    color = it.str("color", "#2196F3"),
                    sortOrder = it.int("sort_order"),
                )
            },
            items = j.optJSONArray("items").objects().map {
                // vatMode stays null when the key is absent, which is different from an explicit
                // "standard".
                ServerMenu.Item(
                    id = it.int("id"),
                    name = it.str("name"),
                    price = it.dbl("price"),
                    categoryId = it.int("category_id"),
                    color = it.str("color", "#4CAF50"),
                    available = it.bool("available", true),
                    sortOrder = it.int("sort_order"),
                    vatMode = if (it.has("vat_mode")) it.str("vat_mode", "standard") else null,
                    vatRate = it.dbl("vat_rate"),
                    trackStock = it.bool("track_stock", false),
                    stockQty = it.int("stock_qty"),
                )
            },
            sets = j.optJSONArray("option_sets").objects().map { s ->
                val ids = s.optJSONArray("menu_item_ids")
                // A missing menu_item_ids array gives an empty list.
                ServerMenu.OptSet(
                    id = s.int("id"),
                    name = s.str("name"),
                    color = s.str("color", "#2A2A4A"),
                    available = s.bool("available", true),
                    choices = s.optJSONArray("items").objects().map {
                        ServerMenu.Choice(it.str("name"), it.dbl("extra_charge"))
                    },
                    itemIds = if (ids == null) emptyList()
                    else (0 until ids.length()).map { i -> ids.optInt(i) },
                )
            },
            version = j.str("version"),
        )
    }

    /** Online ids per section and the new version; null when the upload failed. */
    private suspend fun upload(
        key: String,
        body: Map<String, Any?>,
    ): Pair<Map<String, Map<String, Int>>, String>? {
        // The timeout here is 20 s, compared with 15 s for a stock push.
        val r = Http.post(POS_MENU_SYNC, body, key, timeoutMs = 20_000)
        val j = r?.takeIf { it.ok }?.json() ?: return null
        if (!j.optBoolean("success")) return null

        val ids = j.optJSONObject("ids")
        // A missing "ids" object or section gives an empty map, so the result always has all three
        // section keys.
        val section = { name: String ->
            ids?.optJSONObject(name)?.let { o ->
                o.keys().asSequence().associateWith { k -> o.optInt(k) }
            } ?: emptyMap()
        }
        val map = listOf("categories", "items", "option_sets").associateWith { section(it) }
        return map to j.str("version")
    }

    // ── Settings stored under "MenuSync." ──────────────────────────────

    private fun get(k: String): String = Db.shared.getSetting("MenuSync.$k") ?: ""
    private fun set(k: String, v: String) = Db.shared.saveSetting("MenuSync.$k", v)
    /**
     * The time is in whole seconds, stored as an Int.
     */
    private fun getNow(): Int = (System.currentTimeMillis() / 1000).toInt()
}
