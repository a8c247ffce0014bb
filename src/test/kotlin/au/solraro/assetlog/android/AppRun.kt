/*
 * Starts MainActivity under Robolectric with native graphics and points the currency and scan
 * clients at two local servers on 127.0.0.1. It then waits for the opening status to leave the
 * screen, draws the window's decor view into a bitmap and writes that bitmap as a PNG. The client
 * addresses are process-wide mutable fields, so the try/finally always stops both servers and puts
 * all three addresses back, whether the run passes or fails.
 */
package au.solraro.assetlog.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import au.solraro.assetlog.scan.CurrencyConversion
import au.solraro.assetlog.scan.GeminiScan
import au.solraro.assetlog.stubs.ExchangeRateServer
import au.solraro.assetlog.stubs.GeminiServer
import java.io.File
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's run of the app: MainActivity in Robolectric, its host, with the stand-ins for the
 * exchange-rate and scan services running, leaving a picture of the screen in
 * target/assetlog-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsTheAppAndLeavesAPictureOfTheScreen() {
        val rates = ExchangeRateServer()
        val scans = GeminiServer(apiKeys = emptySet())
        val rateHost = CurrencyConversion.host
        // The old host is saved first because it is shared state that the finally block must
        // restore. start() returns the port the server listens on, which goes straight into the
        // URL.
        CurrencyConversion.host = "http://127.0.0.1:${rates.start()}"
        val scanPort = scans.start()
        GeminiScan.endpoint = "http://127.0.0.1:$scanPort${GeminiServer.INTERACTIONS_PATH}"
        GeminiScan.freeScanUrl = "http://127.0.0.1:$scanPort${GeminiServer.FREE_SCAN_PATH}"
        try {
            val opening = rule.activity.getString(R.string.status_opening)
            // The opening status disappearing marks the end of startup, and the wait fails after
            // ten seconds. waitForIdle then lets the last frame settle before the view is drawn.
            rule.waitUntil(10_000) { rule.onAllNodesWithText(opening).fetchSemanticsNodes().isEmpty() }
            rule.waitForIdle()
            val view = rule.activity.window.decorView
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            // The path is relative to the working directory, and mkdirs creates target when it is
            // missing.
            val file = File("target", "assetlog-start.png").apply { parentFile.mkdirs() }
            // PNG is lossless, so the quality argument has no effect. The length check only proves
            // that some bytes were written.
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            assertTrue(file.length() > 0)
            println("AssetLog started; its screen is in ${file.absolutePath}")
        } finally {
            rates.stop()
            scans.stop()
            CurrencyConversion.host = rateHost
            GeminiScan.endpoint = GeminiScan.ENDPOINT
            GeminiScan.freeScanUrl = GeminiScan.FREE_SCAN_URL
        }
    }
}
