/*
 * Sets up the till's single window. It installs the splash screen, keeps the screen on, hides the
 * system bars until swiped in, starts the licence service and locks orientation by device size. It
 * then roots the Compose tree at PosRoot inside a fixed dark theme, with the phone flag and touch
 * indication supplied as composition locals.
 */
package com.ralsavio.touchpos

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.LocalIndication
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.ralsavio.touchpos.net.LicenseService
import com.ralsavio.touchpos.ui.C
import com.ralsavio.touchpos.ui.CalmIndication
import com.ralsavio.touchpos.ui.LocalPhone

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Nainstalovat splash screen ještě před super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Displej kasy nesmí zhasnout a nesmí jít "do režimu spánku".
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Fullscreen / immersive – schová systémové lišty (stav + navigační lišta dole).
        // Po přejetí prstem se lišty ukážou jen dočasně.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Hides both the status and navigation bars. Because decor no longer fits system windows,
        // content draws underneath them.
        val insets = WindowInsetsControllerCompat(window, window.decorView)
        insets.hide(WindowInsetsCompat.Type.systemBars())
        insets.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Called on every onCreate, so it runs again whenever the activity is recreated.
        LicenseService.init()

        // Telefon (nejkratší strana displeje pod 600 dp) na výšku, tablet na šířku.
        val isPhone = resources.configuration.smallestScreenWidthDp < 600
        // smallestScreenWidthDp does not change with rotation, so the choice is stable. A device
        // whose short side is 411 dp gets sensor portrait, and one with 800 dp gets sensor
        // landscape.
        requestedOrientation = if (isPhone) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }

        // LocalPhone hands composables the same isPhone used for orientation. A null ripple
        // configuration stops Material components drawing their own ripple on top of
        // CalmIndication.
        setContent {
            // Fixní tmavá paleta.
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = C.blue,
                    background = C.bg,
                    surface = C.panel
                )
            ) {
                // Klidnější indikace dotyku místo výchozího ripple.
                CompositionLocalProvider(
                    LocalPhone provides isPhone,
                    LocalIndication provides CalmIndication,
                    LocalRippleConfiguration provides null,
                ) { PosRoot() }
            }
        }
    }
}
