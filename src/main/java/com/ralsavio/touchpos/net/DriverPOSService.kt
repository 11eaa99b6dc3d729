/*
 * Sends a POS order's driver assignment or unassignment to the merchant driver endpoint and never
 * waits for or checks the reply. Both public calls build a payload keyed by order id and creation
 * time, which SyncService.posTime formats, and pass it to fire.
 */
package com.ralsavio.touchpos.net

import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.Driver
import kotlinx.coroutines.launch
import java.util.Date

/** Mirrors driver assign/unassign changes to the online order endpoint. Fire-and-forget. */
object DriverPOSService {

    private fun endpoint(): String? =
        RestaurantLink.url("api/merchant/driver_pos.php")

    fun assign(driver: Driver, posOrderId: Int, createdAt: Date) = fire(
        mapOf(
            "action" to "assign",
            "pos_order_id" to posOrderId.toString(),
            "created_at" to SyncService.posTime(createdAt),
            "driver_id" to driver.id,
            "driver_name" to driver.name,
        )
    )

    fun unassign(posOrderId: Int, createdAt: Date) = fire(
        mapOf(
            "action" to "unassign",
            "pos_order_id" to posOrderId.toString(),
            "created_at" to SyncService.posTime(createdAt),
        )
    )

    private fun fire(payload: Map<String, Any?>) {
        val url = endpoint() ?: return
        // An empty token counts as missing, so without a URL or token the change is silently
        // dropped.
        val token = RestaurantLink.posToken.takeIf { it.isNotEmpty() } ?: return
        App.scope.launch {
            // The result, including null on network failure, is discarded, and the 10-second
            // timeout bounds the request.
            Http.post(url, payload, bearer = token, timeoutMs = 10_000)
        }
    }
}
