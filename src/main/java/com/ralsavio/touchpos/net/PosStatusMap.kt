package com.ralsavio.touchpos.net

import java.util.Date

/**
 * Lookup from a synced order to its status.
 * Matches on id **and** exact timestamp, formatted via [SyncService.posTime];
 * falls back to id-only for orders registered without a timestamp.
 */
class PosStatusMap {
    private val exact = HashMap<String, PosOrderStatus>()
    private val byId = HashMap<Int, PosOrderStatus>()

    /** Register a synced order's status; an empty [createdAt] can only match by id. */
    fun add(id: Int, createdAt: String, st: PosOrderStatus) {
        // createdAt must use the SyncService.posTime format, since status() rebuilds the same
        // "id|time" key from a Date.
        if (createdAt.isEmpty()) byId[id] = st else exact["$id|$createdAt"] = st
    }

    /** Status for an order synced with this id + time, or null if untracked. */
    fun status(id: Int, createdAt: Date): PosOrderStatus? {
        val formatted = SyncService.posTime(createdAt)
        // An exact id and time entry wins over an id-only one.
        return exact["$id|$formatted"]
            ?: byId[id]
    }
}
