package com.ralsavio.touchpos.net

import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Db

/** Order changes (delete / edit) made from the back office propagated to the till. */
object OrderChanges {
    private const val URL = "https://merchant-backend.example/api/merchant/pos_order_changes.php"

    /** Polls the server feed and applies delete/edit changes to local orders. */
    suspend fun poll() {
        val key = LicenseService.validKey
        // Without a license key nothing is fetched and the cursor stays put.
        if (key.isEmpty()) return
        val db = Db.shared
        var applied = 0
        repeat(10) { // at most 10 requests per poll
            // Re-read on each pass because every page saves its cursor below; the first poll
            // starts at "0".
            val since = db.getSetting("OrderChanges.Cursor") ?: "0"
            val res = Http.get("$URL?since=$since", key, 15000)
            // A failed or unreadable response moves to the next pass without advancing the cursor.
            if (res?.ok != true) return@repeat
            val json = res.json() ?: return@repeat
            val arr = json.optJSONArray("changes")
            for (i in 0 until (arr?.length() ?: 0)) {
                val c = arr!!.optJSONObject(i) ?: continue
                val posOrderId = c.optString("pos_order_id")
                val orderedAt = c.optString("ordered_at")
                // Find the local order this change refers to; unknown orders are skipped.
                val orderId = db.findTillOrder(posOrderId, orderedAt) ?: continue
                // Other actions are ignored and not counted.
                when (c.optString("action")) {
                    "delete" -> {
                        // Order deleted in the back office; mirror it locally.
                        db.deleteOrder(orderId)
                        applied++
                    }
                    "edit" -> {
                        // The back office changed the order; take its version as truth.
                        val items = c.optJSONArray("items")
                            ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
                            ?: emptyList()
                        db.applyBackOfficeEdit(
                            orderId, items,
                            c.optDouble("delivery_charge", 0.0),
                            c.optDouble("total", 0.0),
                            c.optDouble("tax", 0.0),
                            c.optString("payment_method"),
                        )
                        applied++
                    }
                }
            }
            // If there is no "cursor" field, since is kept and the same page is fetched again.
            db.saveSetting("OrderChanges.Cursor", json.optString("cursor", since))
            // Observers hear of changes once the feed reports no more pages, or after the ten passes.
            if (!json.optBoolean("more")) {
                if (applied > 0) {
                    App.zClosed.value += 1 // signal observers that orders changed
                    App.notify("Orders updated from the back office")
                }
                return
            }
        }
        if (applied > 0) { App.zClosed.value += 1; App.notify("Orders updated from the back office") }
    }
}
