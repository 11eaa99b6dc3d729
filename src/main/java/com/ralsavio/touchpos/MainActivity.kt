/*
 * Sets up the till's single window. It installs the splash screen, keeps the screen on, hides the
 * system bars until swiped in, starts the licence service and locks orientation by device size. It
 * then roots the Compose tree at Root inside a fixed dark theme, with the phone flag and touch
 * indication supplied as composition locals.
 */
package com.ralsavio.touchpos

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.LocalIndication
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.data.OrderType
import com.ralsavio.touchpos.net.CustomerSyncService
import com.ralsavio.touchpos.net.LicenseStatus
import com.ralsavio.touchpos.net.MenuSyncService
import com.ralsavio.touchpos.net.OnlineOrdersService
import com.ralsavio.touchpos.net.OrderChanges
import com.ralsavio.touchpos.net.RemoteCommands
import com.ralsavio.touchpos.net.RestaurantLink
import com.ralsavio.touchpos.net.SyncService
import com.ralsavio.touchpos.ui.DispatchScreen
import com.ralsavio.touchpos.ui.DriverMapScreen
import com.ralsavio.touchpos.ui.HomeScreen
import com.ralsavio.touchpos.ui.LicenseGate
import com.ralsavio.touchpos.ui.OnlineOrdersScreen
import com.ralsavio.touchpos.ui.OrderScreen
import com.ralsavio.touchpos.ui.OrdersScreen
import com.ralsavio.touchpos.ui.PinScreen
import com.ralsavio.touchpos.ui.ReportsScreen
import com.ralsavio.touchpos.ui.SettingsScreen
import com.ralsavio.touchpos.ui.VatReportScreen
import com.ralsavio.touchpos.ui.VatReturnScreen
import com.ralsavio.touchpos.update.AppUpdater
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    @OptIn(ExperimentalMaterial3Api::class)  // LocalRippleConfiguration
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
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        insetsController.systemBarsBehavior =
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
                ) { Root() }
            }
        }
    }
}

@Composable
fun Root() {
    // Held with remember rather than rememberSaveable, so login and screen state reset when the
    // activity is recreated, and the app returns to the PIN screen.
    var loggedIn by remember { mutableStateOf(false) }
    var screen by remember { mutableStateOf(Screen.HOME) }
    var orderType by remember { mutableStateOf(OrderType.EAT_IN) }
    var resumeOrderId by remember { mutableStateOf<Int?>(null) }
    val licenseStatus by LicenseService.status.collectAsState()
    val staff by App.currentStaff.collectAsState()
    val newOnline by OnlineOrdersService.newOrderTick.collectAsState()
    val notice by App.notice.collectAsState()

    // check for a new version: once now, then every 6 hours while the app is open
    val updateActivity = LocalContext.current as ComponentActivity
    // Keyed on Unit, so the loop starts once when Root enters composition and is cancelled when it
    // leaves.
    LaunchedEffect(Unit) {
        while (true) {
            AppUpdater.check(updateActivity)
            // 21,600,000 ms = 6 × 3,600,000 ms, which is 6 hours.
            delay(21_600_000L)
        }
    }

    // start background services, then re-check the licence and poll every 30s
    LaunchedEffect(Unit) {
        LicenseService.checkOnLaunch()
        MenuSyncService.start()
        CustomerSyncService.start()
        SyncService.startRetryTimer()
        RestaurantLink.startServices()
        // Polled once straight away, then again on each 30-second tick below.
        OrderChanges.poll()
        RemoteCommands.poll()
        while (true) {
            delay(30_000L)
            LicenseService.checkOnLaunch(true)
            OrderChanges.poll()
            RemoteCommands.poll()
        }
    }

    // Android's back button moves up one level: report sub-pages return to Reports,
    // and the other screens return to the till. Back is always consumed here.
    BackHandler(enabled = true) {
        // Not logged in, or on the order screen, back does nothing. The order screen leaves only
        // through its own onDone or onLogout.
        if (loggedIn && screen != Screen.ORDER) {
            screen = when (screen) {
                Screen.VAT_REPORT, Screen.VAT_RETURN -> Screen.REPORTS
                else -> Screen.HOME
            }
        }
    }

    // a fresh online order opens straight to the Online Orders screen
    LaunchedEffect(newOnline) { if (newOnline > 0 && loggedIn) screen = Screen.ONLINE }

    // While the status is still Checking, the gate shows only if a key is already stored. Without
    // a stored key the screens stay usable during the check.
    val expired = when (licenseStatus) {
        is LicenseStatus.Valid, is LicenseStatus.TrialActive -> false
        is LicenseStatus.Checking -> LicenseService.isKeyStored()
        else -> true
    }

    val banner = when (val s = licenseStatus) {
        is LicenseStatus.TrialActive -> when {
            // Singular wording for the final day. Otherwise, e.g. 5 gives "5 days left in your
            // free trial".
            s.daysRemaining == 1 -> "Last day of your free trial"
            else -> "${s.daysRemaining} days left in your free trial"
        }
        is LicenseStatus.Valid -> when {
            // A non-zero offlineUntil is the deadline in epoch milliseconds, shown as weekday,
            // day, short month and 24-hour time.
            s.offlineUntil > 0 -> "Offline — no internet. TouchPOS keeps working; connect before " +
                SimpleDateFormat("EEE d MMM HH:mm", Locale.UK).format(Date(s.offlineUntil)) +
                " to check the licence"
            // The server warning appears only in the last 7 days of the licence.
            s.warning != null && s.daysRemaining <= 7 -> s.warning
            else -> null
        }
        else -> null
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(C.bg)
            .systemBarsPadding()
    ) {
        // No banner while expired, since the licence gate covers the screen anyway.
        if (banner != null && !expired) {
            Box(
                modifier = Modifier.fillMaxWidth().background(Color(0xFF92400E)).padding(vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) { Text(banner, color = Color.White, fontSize = 12.sp) }
        }
        // Messages from App.notify, such as a failed kitchen print; a tap dismisses one.
        if (notice.isNotEmpty()) {
            Box(
                modifier = Modifier.fillMaxWidth().background(C.card).clickable { App.notice.value = "" }.padding(vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) { Text(notice, color = Color.White, fontSize = 13.sp) }
        }
        // A Box lets the licence gate, drawn after the screen, sit on top of it.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when {
            // Login always lands on Home, whatever screen was open before logging out.
            !loggedIn -> PinScreen { s ->
                App.currentStaff.value = s
                loggedIn = true
                screen = Screen.HOME
            }
            // A null resumeOrderId opens a new order. A non-null one reopens that order with
            // orderType.
            screen == Screen.ORDER -> OrderScreen(
                type = orderType,
                resumeOrderId = resumeOrderId,
                onDone = {
                    resumeOrderId = null
                    screen = Screen.HOME
                },
                onLogout = {
                    resumeOrderId = null
                    loggedIn = false
                    App.currentStaff.value = null
                    screen = Screen.HOME
                },
            )
            screen == Screen.SETTINGS -> SettingsScreen(
                onClose = { screen = Screen.HOME },
            )
            // onOpen hands over the target Screen directly, expected to be VAT_REPORT or
            // VAT_RETURN.
            screen == Screen.REPORTS -> ReportsScreen(
                onClose = { screen = Screen.HOME },
                onOpen = { screen = it },
            )
            screen == Screen.VAT_REPORT -> VatReportScreen(
                onClose = { screen = Screen.REPORTS },
            )
            screen == Screen.VAT_RETURN -> VatReturnScreen(
                onClose = { screen = Screen.REPORTS },
            )
            screen == Screen.DISPATCH -> DispatchScreen(
                onBack = { screen = Screen.HOME },
            )
            screen == Screen.MAP -> DriverMapScreen(
                onBack = { screen = Screen.HOME },
            )
            // The order id and type are set before switching, so OrderScreen composes with both
            // already in place.
            screen == Screen.ORDERS -> OrdersScreen(
                onClose = { screen = Screen.HOME },
                onOpen = { orderId, type ->
                    resumeOrderId = orderId
                    orderType = type
                    screen = Screen.ORDER
                },
            )
            screen == Screen.ONLINE -> OnlineOrdersScreen(
                onClose = { screen = Screen.HOME },
            )
            else -> HomeScreen(
                onStart = { type ->
                    orderType = type
                    resumeOrderId = null
                    screen = Screen.ORDER
                },
                onOpen = { screen = it },
                onLogout = {
                    loggedIn = false
                    App.currentStaff.value = null
                },
            )
        }
        // the licence gate covers the current screen when the licence isn't valid
        if (expired) LicenseGate()
        }
    }
}
