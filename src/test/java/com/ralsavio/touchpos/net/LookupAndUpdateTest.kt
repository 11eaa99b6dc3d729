/*
 * Tests postcode lookup and the in-app update flow against records fed to the server. The update
 * test publishes two versions in turn. Each round checks for the update, waits for the Available
 * state, starts the download, and then pumps the main looper with until until the expected end
 * state. check and start are not suspend calls, so their work is only observed through
 * UpdateStatus and the files they leave.
 */
package com.ralsavio.touchpos.net

import androidx.activity.ComponentActivity
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralsavio.touchpos.data.PostcodeEntry
import com.ralsavio.touchpos.update.AppUpdater
import com.ralsavio.touchpos.update.UpdateState
import com.ralsavio.touchpos.update.UpdateStatus
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Postcode lookup on postcodes.io and the app update from updates.example. */
@RunWith(AndroidJUnit4::class)
class LookupAndUpdateTest : StandInTest() {

    @Test fun postcodeLookupFindsTownsAndFallsBackToAutocomplete() {
        server.feed("postcodes", """[{"postcode":"OX1 1AA","admin_district":"Oxford","parish":null,"admin_county":"Oxfordshire"},
            {"postcode":"OX1 1AB","admin_district":null,"parish":"St Giles","admin_county":null}]""")
        // Lookup ignores the case of the query. With parish null, the town joins admin_district
        // and admin_county with a comma.
        assertEquals(listOf(PostcodeEntry("", "OX1 1AA", "Oxford, Oxfordshire")), run { PostcodeLookup.lookup("ox1 1aa") })
        // With district and county both null, the town falls back to the parish.
        assertEquals(listOf("St Giles"), run { PostcodeLookup.lookup("OX1 1AB") }.map { it.town })
        // A partial postcode matches no full entry and falls back to autocomplete, listing both
        // fed postcodes in order. An unknown prefix gives an empty list.
        assertEquals(listOf("OX1 1AA", "OX1 1AB"), run { PostcodeLookup.lookup("OX1 1") }.map { it.postcode })
        assertTrue(run { PostcodeLookup.lookup("ZZ9") }.isEmpty())
    }

    @Test fun updateIsFoundDownloadedAndItsHashChecked() {
        val apk = "not really an apk".toByteArray()
        val b64 = Base64.getEncoder().encodeToString(apk)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The shadow package manager is told installs may be requested, and the state is reset so
        // the first check starts from None.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        UpdateStatus.state.value = UpdateState.None
        val cached = File(activity.cacheDir, "updates/TouchPOS.apk")
        fun publishAndStart(code: Int, sha: String?, done: () -> Boolean) {
            server.feed("update", JSONObject().put("versionCode", code).put("versionName", "1.$code").put("apk_base64", b64).put("sha256", sha))
            AppUpdater.check(activity, manual = true)
            // Available carries the version name built as "1." plus the code, and an empty second
            // field.
            until { UpdateStatus.state.value == UpdateState.Available("1.$code", "") }
            AppUpdater.start(activity)
            until(done)
        }
        // A publication whose bytes don't match its hash is refused.
        publishAndStart(45, "0".repeat(64)) { UpdateStatus.state.value is UpdateState.Error }
        // A hash mismatch ends in this error state and nothing is installed.
        assertEquals(UpdateState.Error("The download was damaged — press UPDATE to try again."), UpdateStatus.state.value)
        // The stand-in hashes the APK itself when no sha256 is given: downloaded, checked, handed to the installer.
        publishAndStart(46, null) { cached.exists() && activity.packageManager.packageInstaller.allSessions.isNotEmpty() }
        // Progress ends at 100, and the cached file holds exactly the published bytes.
        until { UpdateStatus.state.value == UpdateState.Downloading(100) }
        assertArrayEquals(apk, cached.readBytes())
    }
}
