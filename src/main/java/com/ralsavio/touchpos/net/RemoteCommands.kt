package com.ralsavio.touchpos.net

import com.ralsavio.touchpos.App

/**
 * Remote commands from the back office. Currently handles "z_report": the till closes the day,
 * after acknowledging the command so it is not repeated.
 */
object RemoteCommands {

    private const val URL = "https://pos-vendor.example/api/merchant/pos_commands.php"

    /** Poll for pending commands and run any we understand. */
    suspend fun poll() {
        val key = LicenseService.validKey
        // Without a valid licence key nothing is polled.
        if (key.isEmpty()) return
        val r = Http.get(URL, bearer = key, timeoutMs = 10_000)
        val cmds = r?.takeIf { it.ok }?.json()?.optJSONArray("commands") ?: return
        for (i in 0 until cmds.length()) {
            val c = cmds.optJSONObject(i) ?: continue
            // Commands of any other type are ignored and never acknowledged.
            if (c.optString("type") == "z_report") {
                // ACK first so we never close the day twice.
                val ack = Http.post(URL, body = mapOf("id" to c.optInt("id")), bearer = key, timeoutMs = 10_000)
                // Returning here leaves later commands for the next poll; earlier ones in this set
                // are already acknowledged and run.
                if (ack == null || !ack.ok) return   // couldn't ACK -> retry the whole set next poll
                val err = DayClose.closeDay(false)
                App.notify("Day closed from the back office - Z report ${if (err == null) "printed" else "not printed: $err"}")
            }
        }
    }
}
