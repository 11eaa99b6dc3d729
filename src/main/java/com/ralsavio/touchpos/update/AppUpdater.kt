/*
 * Runs self-update in three steps: check fetches version.json, keeps the APK url, hash and version
 * name from it in shared fields, and publishes Available; start later uses those fields to reuse a
 * cached APK or download one, then hands it to install. install streams the file into a
 * PackageInstaller session, and the platform reports the outcome to UpdateResultReceiver. Every
 * step reports progress and errors only by writing UpdateStatus.state, so the UI follows the flow
 * by observing that value. start relies on check having filled the fields earlier in the same
 * process.
 */
package com.ralsavio.touchpos.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import com.ralsavio.touchpos.App
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Self-update for TouchPOS: a version.json on a fixed https URL describes the newest build,
 * the APK is downloaded to the private cache and checked against its SHA-256, and then
 * installed through a PackageInstaller session.
 */
object AppUpdater {
    const val CHANNEL = "direct download"
    private const val INFO = "https://updates.example/pos/download/android/version.json"

    // A URL learned over the network is only trusted when it points at this host.
    private const val TRUSTED = "https://updates.example/"

    /**
     * Empty until a check accepts a newer build; start treats an empty url as "check first", and
     * matches refuses an empty sha256.
     */
    private var url = ""
    private var sha256 = ""
    private var versionName = ""

    /** Cache file the downloaded APK lives in (cacheDir/updates/TouchPOS.apk). */
    private fun apk(): File = File(App.instance.cacheDir, "updates/TouchPOS.apk")

    /**
     * Checks version.json for a newer build. [manual] = requested by the user: only then are
     * the "checking" state and a failed check shown; otherwise "nothing new" stays silent.
     */
    fun check(activity: ComponentActivity, manual: Boolean = false) {
        // While a download or install is running (Downloading), a new check is ignored so it can't
        // overwrite that state.
        when (UpdateStatus.state.value) {
            is UpdateState.Downloading -> return
            else -> {}
        }
        if (manual) UpdateStatus.state.value = UpdateState.Checking
        App.scope.launch {
            val obj = withContext(Dispatchers.IO) {
                try {
                    val conn = URL(com.ralsavio.touchpos.net.Http.target(INFO)).openConnection() as HttpURLConnection
                    conn.connectTimeout = 10_000; conn.readTimeout = 10_000; conn.useCaches = false
                    // Any non-200 response, as well as a network or JSON error caught below,
                    // becomes null, which is treated as "couldn't check".
                    if (conn.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
                    conn.inputStream.bufferedReader().use { JSONObject(it.readText()) }
                } catch (_: Exception) { null }
            }
            if (obj == null) {
                if (manual) UpdateStatus.state.value = UpdateState.Error("Couldn't check for updates — no internet?")
                return@launch
            }
            // Missing keys fall back to 0 and "", which fail the test below, so an incomplete
            // version.json counts as "no update".
            val versionCode = obj.optInt("versionCode")
            val newUrl = obj.optString("url")
            // Lowercased because matches compares against lowercase hex digits.
            val sha = obj.optString("sha256").lowercase(Locale.ROOT)
            // 44 is the running build's versionCode: only a strictly newer build from the trusted host counts
            if (versionCode > 44 && newUrl.startsWith(TRUSTED) && sha.length == 64) {
                url = newUrl; sha256 = sha; versionName = obj.optString("versionName", versionCode.toString())
                UpdateStatus.state.value = UpdateState.Available(versionName, obj.optString("notes"))
            } else {
                // UpToDate is only shown for a manual check; an automatic check that finds nothing
                // publishes None.
                UpdateStatus.state.value = if (manual) UpdateState.UpToDate else UpdateState.None
            }
        }
    }

    /** The install tap: from a cached file whose hash still matches, or after a background
     * download — then into the platform installer ([install]). */
    fun start(activity: ComponentActivity) {
        // url is only set by an accepted check, so a tap before that runs a manual check instead
        // of installing.
        if (url.isEmpty()) { // nothing learned this session yet
            check(activity, manual = true)
            return
        }
        // Without the unknown-app permission the install can't proceed, so send the user to grant it.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            UpdateStatus.state.value = UpdateState.NeedsPermission
            activity.startActivity(Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
            return
        }
        App.scope.launch {
            // The || short-circuits, so a cached file that still matches the hash skips the
            // download. download publishes its own Error, so a false result just stops here.
            val haveIt = withContext(Dispatchers.IO) { matches(apk()) || download() }
            if (!haveIt) return@launch
            // This shows 100% even when the cached file was used and no download ran.
            UpdateStatus.state.value = UpdateState.Downloading(100)
            // The installer's own result arrives in UpdateResultReceiver; only a failure to start is reported here.
            withContext(Dispatchers.IO) { install(activity) }?.let { UpdateStatus.state.value = UpdateState.Error(it) }
        }
    }

    /** Downloads the APK to the private cache and checks its hash; returns false after publishing
     * an Error. Writes to a sibling *.part and only renames it on success, so a half-download is
     * never mistaken for a complete file. */
    private fun download(): Boolean {
        val dst = apk()
        dst.parentFile?.mkdirs()
        // Example: the final file updates/TouchPOS.apk is written first as
        // updates/TouchPOS.apk.part.
        val part = File(dst.parentFile, "${dst.name}.part")
        return try {
            UpdateStatus.state.value = UpdateState.Downloading(0)
            val conn = URL(com.ralsavio.touchpos.net.Http.target(url)).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000; conn.readTimeout = 30_000
            // error() throws, so an HTTP failure ends in the catch below along with I/O errors.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) error("HTTP ${conn.responseCode}")
            // This is -1 when the server sends no length; progress is then not reported and the
            // state stays at Downloading(0).
            val total = conn.contentLengthLong
            conn.inputStream.use { input ->
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    var lastPct = -1
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        if (total > 0) {
                            // Example: 3,000,000 of 12,000,000 bytes gives 300,000,000 /
                            // 12,000,000 = 25. The product is computed in Long, so large files
                            // don't overflow.
                            val pct = (done * 100 / total).toInt()
                            // A new state is only published when the percentage changes, which
                            // caps the updates at about 101.
                            if (pct != lastPct) { lastPct = pct; UpdateStatus.state.value = UpdateState.Downloading(pct) }
                        }
                    }
                }
            }
            if (!matches(part)) {
                part.delete()
                UpdateStatus.state.value = UpdateState.Error("The download was damaged — press UPDATE to try again.")
                false
            } else {
                // Any older cached APK is removed first; the result of the rename becomes
                // download's return value.
                dst.delete()
                part.renameTo(dst)
            }
        } catch (_: Exception) {
            part.delete()
            UpdateStatus.state.value = UpdateState.Error("Download failed — check the internet and press UPDATE again.")
            false
        }
    }

    /** True when [f] exists and matches the expected sha256. Streams the file so it never loads
     * into memory. An empty expected sha never matches. */
    private fun matches(f: File): Boolean {
        // If no hash was learned yet, the file is rejected before it is read.
        if (!f.exists() || sha256.isEmpty()) return false
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = ins.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters, which are compared to
        // the lowercased sha from version.json.
        return md.digest().joinToString("") { "%02x".format(it) } == sha256
    }

    /** Streams [apk] into a PackageInstaller session and commits it; the result is delivered to
     * [UpdateResultReceiver]. Returns an error message when the session couldn't be started. */
    private fun install(ctx: Context): String? = try {
        val installer = ctx.packageManager.packageInstaller
        // The session only accepts an APK for this app's own package, replacing the installed
        // build.
        val session = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(ctx.packageName)
            // On API 31 and newer, the session asks to install without a prompt. If the platform
            // still needs confirmation, STATUS_PENDING_USER_ACTION arrives in the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        })
        installer.openSession(session).use { ps ->
            val file = apk()
            // The full length is declared up front so the session knows how many bytes to expect.
            ps.openWrite("TouchPOS.apk", 0, file.length()).use { out ->
                file.inputStream().use { input -> input.copyTo(out) }
                // fsync flushes the written bytes to storage before the session is committed.
                ps.fsync(out)
            }
            val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // The session id doubles as the request code, so each session gets its own
            // PendingIntent. The intent is mutable so the installer can add its status extras.
            ps.commit(PendingIntent.getBroadcast(ctx, session, Intent(ctx, UpdateResultReceiver::class.java).setPackage(ctx.packageName), mutable or PendingIntent.FLAG_UPDATE_CURRENT).intentSender)
        }
        null
    } catch (_: Exception) { "Couldn't start the update — press UPDATE to try again." }

    /** Receives the install session's status: shows the confirm screen when user action is
     * needed and publishes an Error on failure. */
    class UpdateResultReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // If the status extra is missing, the default STATUS_FAILURE sends it to the error
            // branch.
            when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let {
                        // A receiver has no activity task, so FLAG_ACTIVITY_NEW_TASK is needed to
                        // open the installer's confirm screen.
                        context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
                // On success nothing is published here, because the process is replaced and
                // UpdatedReceiver restarts the app.
                PackageInstaller.STATUS_SUCCESS -> {}
                else -> {
                    // Example: the message "INSTALL_FAILED" produces "The update didn't install:
                    // INSTALL_FAILED Press UPDATE to try again."; with no message the text reads
                    // "...didn't install. Press...".
                    val detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)?.let { ": $it" } ?: "."
                    UpdateStatus.state.value = UpdateState.Error("The update didn't install$detail Press UPDATE to try again.")
                }
            }
        }
    }

    /** Relaunches the app after it has been replaced by an update. */
    class UpdatedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // This broadcast is delivered to the app after its own package has been replaced.
            if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
                try {
                    // Failures to start the launch activity are swallowed, so the receiver never
                    // crashes.
                    context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                        context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                } catch (_: Exception) {}
            }
        }
    }
}
