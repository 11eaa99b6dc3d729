package com.ralsavio.touchpos.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONObject

/** Manual backup & restore to a single file you choose — a .zip of the database plus
 *  the settings (licence, web-zone config), so one file carries a till's whole setup
 *  to another device. */
object Backup {
    private const val DB = "touchpos.db"
    private const val PREFS_ENTRY = "prefs.json"
    private val PREF_FILES = listOf("licence", "webzones")

    fun suggestedName(): String =
        "TouchPOS-backup-" + SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.UK).format(Date()) + ".zip"

    /** Write the whole setup to [uri] (a file the user picked). Returns an error, or null. */
    fun save(ctx: Context, uri: Uri): String? {
        return try {
            val db = ctx.getDatabasePath(DB)
            if (!db.exists()) return "There's nothing to back up yet."
            ctx.contentResolver.openOutputStream(uri, "w")?.use { out ->
                ZipOutputStream(out).use { zip ->
                    zip.putNextEntry(ZipEntry(DB))
                    db.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                    zip.putNextEntry(ZipEntry(PREFS_ENTRY))
                    zip.write(prefsJson(ctx).toString().toByteArray())
                    zip.closeEntry()
                }
            } ?: throw IllegalStateException("Couldn't write the file.")
            null
        } catch (e: Exception) {
            "Backup failed: ${e.message}"
        }
    }

    /** Replace the live database + settings from a backup at [uri]. Closes the open
     *  connection, so the app must be restarted (see [restart]) before it's used again. */
    fun restore(ctx: Context, uri: Uri): String? {
        val tmp = File(ctx.cacheDir, "restore.db")
        var prefsJson: String? = null
        var haveDb = false
        try {
            ctx.contentResolver.openInputStream(uri)?.use { stream ->
                ZipInputStream(stream).use { zip ->
                    var e = zip.nextEntry
                    while (e != null) {
                        when (e.name) {
                            // copyTo reads only the current entry; if an entry name repeats, the
                            // last copy wins.
                            DB -> { FileOutputStream(tmp).use { zip.copyTo(it) }; haveDb = true }
                            PREFS_ENTRY -> prefsJson = zip.readBytes().decodeToString()
                        }
                        e = zip.nextEntry
                    }
                }
            } ?: return "Couldn't open the file."
            if (!haveDb) return "This isn't a TouchPOS backup (choose the TouchPOS-backup-….zip file)."
            // Sanity-check it's a real TouchPOS database before touching anything live.
            SQLiteDatabase.openDatabase(tmp.path, null, SQLiteDatabase.OPEN_READONLY).use { d ->
                d.rawQuery("SELECT COUNT(*) FROM Orders", null).close()
            }
        } catch (e: Exception) {
            tmp.delete()
            return "This backup can't be read: ${e.message}"
        }
        // Swap it in: close our connection, delete the old journal/WAL files, copy over.
        Db.shared.close()
        val live = ctx.getDatabasePath(DB)
        // A leftover WAL or journal from the old database would be replayed onto the copied file,
        // so they are deleted before the copy.
        listOf("-journal", "-wal", "-shm").forEach { File(live.path + it).delete() }
        tmp.copyTo(live, overwrite = true)
        tmp.delete()
        // Settings are replaced only when the backup carried them; otherwise the current settings
        // stay.
        prefsJson?.let { applyPrefs(ctx, it) }
        return null
    }

    /** Relaunch the app so the restored data is in use. */
    fun restart(activity: Activity) {
        val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
        // Ending the process drops the closed Db.shared and other in-memory state, so the
        // relaunched task starts fresh.
        Runtime.getRuntime().exit(0)
    }

    // ── prefs ↔ JSON (typed, so values keep their types) ───────────────
    private fun prefsJson(ctx: Context): JSONObject {
        val root = JSONObject()
        for (name in PREF_FILES) {
            val file = JSONObject()
            for ((k, v) in ctx.getSharedPreferences(name, Context.MODE_PRIVATE).all) {
                // Types other than these five, such as string sets, are not backed up.
                val tag = when (v) {
                    is String -> "s"; is Int -> "i"; is Long -> "l"
                    is Boolean -> "b"; is Float -> "f"; else -> continue
                }
                file.put(k, JSONObject().put("t", tag).put("v", v))
            }
            root.put(name, file)
        }
        return root
    }

    private fun applyPrefs(ctx: Context, json: String) {
        // Unreadable settings JSON is ignored, and the database restore still reports success.
        val root = try { JSONObject(json) } catch (e: Exception) { return }
        for (name in PREF_FILES) {
            val file = root.optJSONObject(name) ?: continue
            // clear() drops keys absent from the backup; a prefs file missing from the JSON is
            // left as it is.
            val ed = ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear()
            for (k in file.keys()) {
                val o = file.getJSONObject(k)
                when (o.optString("t")) {
                    "s" -> ed.putString(k, o.getString("v"))
                    "i" -> ed.putInt(k, o.getInt("v"))
                    "l" -> ed.putLong(k, o.getLong("v"))
                    "b" -> ed.putBoolean(k, o.getBoolean("v"))
                    "f" -> ed.putFloat(k, o.getDouble("v").toFloat())
                }
            }
            // commit() writes synchronously, so the values reach disk before restart exits the
            // process.
            ed.commit()
        }
    }
}
