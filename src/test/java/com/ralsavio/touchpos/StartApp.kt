package com.ralsavio.touchpos

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.ServerStandIn
import standin.printer.StandInPrinter

/**
 * The start command's host (README, "Start"): Robolectric is the till's host here. It starts the
 * server and printer stand-ins from stubs/, points the app at them (the touchpos.server property and
 * the printer settings), lets Robolectric create the real App and MainActivity, lets start-up run
 * (licence check, sync services, update check), then writes target/start.png and prints the texts
 * on the screen. Surefire runs it only when named: mvn test -Dtest=StartApp [-Dseed=file.json]
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val server = ServerStandIn.start(0, System.getProperty("seed")?.takeIf { it.isNotEmpty() }?.let(::File))
    private val printer = StandInPrinter().also { System.setProperty("touchpos.server", server.url) }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        App.saveSettings(App.settings.value.copy(
            receiptPrinterType = "network", receiptPrinterIp = "127.0.0.1", receiptPrinterPort = printer.port,
            kitchenPrinterType = "network", kitchenPrinterIp = "127.0.0.1", kitchenPrinterPort = printer.port))
        rule.mainClock.advanceTimeBy(3_000)
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val png = File("target/start.png")
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            .let { bmp -> png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        println("Screen written to ${png.absolutePath}; server stand-in on ${server.url}, printer on 127.0.0.1:${printer.port}")
        texts.forEach { println("  $it") }
        server.stop(); printer.close()
    }
}
