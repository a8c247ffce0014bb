/*
 * Runs the AI value scan end to end under Robolectric, with the scan endpoints pointed at a local
 * GeminiServer that accepts one key and allows one free scan per device. Before each test the
 * global GeminiScan URLs are switched to that server, and after it they are restored. Test photos
 * are JPEGs of stacked QR codes, either stored on an asset or returned through Robolectric as a
 * picked image. A Hole socket holds each scan request until the test drops it or passes it on, so
 * failure, retry and queue order can be driven step by step.
 */
package au.solraro.assetlog.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetInput
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.PhotoKind
import au.solraro.assetlog.data.ValuationKind
import au.solraro.assetlog.scan.GeminiScan
import au.solraro.assetlog.scan.ScanFailed
import au.solraro.assetlog.stubs.GeminiServer
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The AI value scan of an asset, against the local stand-in of the scan services. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ValuationScanTest {
    /**
     * The rule launches no activity; tests launch MainActivity through ActivityScenario, and stop
     * closes it.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<AssetlogApp>()
    private val store: AssetlogStore get() = app.store
    /**
     * Built on first use and shared by the test and ScanQueue.start, so a key set here is the one
     * scans use.
     */
    private val keys by lazy { GeminiKeyStore(app) }
    /**
     * Accepts only KEY and allows one free scan per device, which
     * refusedKeyAndUsedUpFreeScansSayWhy relies on.
     */
    private val scans = GeminiServer(setOf(KEY), freeScansPerDevice = 1)
    /**
     * The working interactions URL, kept so a test that points GeminiScan at a Hole can switch
     * back to it.
     */
    private lateinit var served: String
    private var port = 0
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun start() {
        // The server starts first, since its port goes into both URLs.
        port = scans.start()
        served = "http://127.0.0.1:$port${GeminiServer.INTERACTIONS_PATH}"
        GeminiScan.endpoint = served
        GeminiScan.freeScanUrl = "http://127.0.0.1:$port${GeminiServer.FREE_SCAN_PATH}"
    }

    @After fun stop() {
        scenario?.close()
        scans.stop()
        // GeminiScan's URLs are shared globals, so they return to their defaults after every test,
        // failed or not.
        GeminiScan.endpoint = GeminiScan.ENDPOINT
        GeminiScan.freeScanUrl = GeminiScan.FREE_SCAN_URL
    }

    private fun s(id: Int, vararg args: Any): String = app.getString(id, *args)

    private fun waitFor(text: String, substring: Boolean = false, millis: Long = 5_000) = rule.waitUntil(millis) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        // Waits until an enabled node shows the text, then clicks the first; performScrollTo
        // throws for nodes outside a scrolling parent, so that failure is ignored.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text).and(isEnabled())).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText(text).and(isEnabled()))[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    /** An asset with a photo that shows [lines] (as the stand-ins read text: QR codes). */
    private fun photographed(input: AssetInput, vararg lines: String): Asset = store.assets.create(input).also {
        // Encodes the label at JPEG quality 95 and stores it as the asset's ASSET photo.
        val jpeg = ByteArrayOutputStream().also { label(lines.toList()).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        store.photos.setPhoto(it.id, PhotoKind.ASSET, jpeg.toByteArray())
    }

    private fun openValuations(asset: Asset) {
        // Launches the activity and goes from the list to the asset's detail and on to its
        // valuations; the scenario is kept so stop can close it.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        click(asset.name)
        click(s(R.string.valuation_open))
    }

    /** A scan service that takes each request and answers none until told to drop it. */
    private class Hole : AutoCloseable {
        /**
         * Port 0 takes any free port, bound to loopback only with a backlog of 50 pending
         * connections.
         */
        private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        private val held = LinkedBlockingQueue<Socket>()
        val url = "http://127.0.0.1:${server.localPort}${GeminiServer.INTERACTIONS_PATH}"

        /**
         * Accepts on a daemon thread and queues each socket unanswered; once close makes accept
         * throw, getOrNull gives null and break ends the loop.
         */
        init { thread(isDaemon = true) { while (true) held.put(runCatching { server.accept() }.getOrNull() ?: break) } }

        /**
         * Closes the oldest held request with no reply, which the client sees as a failed try;
         * fails if none arrives within ten seconds.
         */
        fun drop() = checkNotNull(held.poll(10, TimeUnit.SECONDS)) { "No request came" }.close()

        /** Hands the held request on to the service at [port], and its answer back. */
        fun pass(port: Int) {
            // Takes the oldest held request, opens a fresh connection to the service and copies
            // bytes each way on its own daemon thread, so the client gets the service's answer;
            // copy errors on close are swallowed.
            val request = checkNotNull(held.poll(10, TimeUnit.SECONDS)) { "No request came" }
            val service = Socket(InetAddress.getLoopbackAddress(), port)
            thread(isDaemon = true) { runCatching { request.getInputStream().transferTo(service.getOutputStream()) } }
            thread(isDaemon = true) { runCatching { service.getInputStream().transferTo(request.getOutputStream()) } }
        }

        override fun close() = server.close()
    }

    @Test fun scanIsQueuedWorksWaitsToRetryAndFillsTheAsset() {
        keys.set(KEY)
        // The stored model DHP484 differs from the DHP486 on the photo's label, which the result
        // later reports as a mismatch.
        val drill = photographed(
            AssetInput("Drill", category = "Tool", make = "Makita", model = "DHP484", year = 2019),
            "Model: DHP486", "Serial No: 0123456",
        )
        val saw = photographed(AssetInput("Saw", make = "Bosch", model = "GKS 190"))
        // Until the hole closes at the end of this block, every scan sent to it waits to be
        // dropped or passed.
        Hole().use { hole ->
            GeminiScan.endpoint = hole.url
            openValuations(drill)
            click(s(R.string.scan_button))
            waitFor(s(R.string.scan_working))
            // The saw is queued from code while the drill's request is held, so drop below closes
            // the drill's and the saw's is left for pass.
            ScanQueue.start(store, keys, saw.id)
            // The drill's try fails: it waits to retry while the saw's scan is sent.
            hole.drop()
            waitFor(s(R.string.scan_failed_service))
            waitFor("(try 2 of 5)", substring = true)
            // After its wait the drill queues behind the saw, which is still being sent.
            waitFor(s(R.string.scan_queued), millis = 15_000)
            // Restored before the saw's request is passed on, so the drill's later try is sent to
            // the working server.
            GeminiScan.endpoint = served
            // The saw is deleted while its scan is out, so its estimate has nowhere to be kept.
            store.assets.delete(saw.id)
            // Passing the saw's request lets the queue move on to the drill.
            hole.pass(port)
        }
        waitFor(s(R.string.scan_ready), millis = 10_000)
        // The drill ends with exactly one valuation, the AI one; the failed try added none.
        rule.waitUntil(5_000) { store.valuations.list(drill.id).map { it.kind } == listOf(ValuationKind.AI) }

        click(s(R.string.scan_result_title))
        listOf(
            s(R.string.scan_estimate), "Makita DHP486 second-hand prices",
            s(R.string.scan_mismatch_row, s(R.string.field_model), "DHP484", "DHP486"),
        ).forEach { waitFor(it) }
        // Fill copies the serial and the note but leaves the model, which still differs from the
        // asset's and waits for its own accept.
        click(s(R.string.scan_fill))
        rule.waitUntil(5_000) { store.assets.get(drill.id)?.let { it.serialNumber to it.notes } == ("0123456" to "2019 Makita DHP486.") }
        click(s(R.string.scan_result_title))
        // Accepting the mismatch row is what changes the model to DHP486.
        click(s(R.string.scan_mismatch_accept))
        rule.waitUntil(5_000) { store.assets.get(drill.id)?.model == "DHP486" }
        // The saw's scan answers, but its unsaved estimate ends as a failure.
        rule.waitUntil(15_000) { (ScanQueue.jobs.value[saw.id] as? ScanJob.Finished)?.outcome is ScanFailed }
    }

    @Test fun refusedKeyAndUsedUpFreeScansSayWhy() {
        val drill = photographed(AssetInput("Drill", make = "Makita", model = "DHP484"))
        // A key the server refuses ends the scan with the key failure.
        keys.set("not-a-key")
        openValuations(drill)
        click(s(R.string.scan_button))
        waitFor(s(R.string.scan_ended))
        waitFor(s(R.string.scan_failed_key))

        // Without a key the device's free scans are used: one here, then none left.
        keys.clear()
        click(s(R.string.scan_button))
        // The one free scan succeeds; the next scan shows the free-limit failure.
        waitFor(s(R.string.scan_ready))
        click(s(R.string.scan_button))
        waitFor(s(R.string.scan_failed_free_limit))
    }

    @Test fun labelPhotoFillsTheAddFormAndABlankOneSaysSo() {
        lateinit var activity: Activity
        // The activity is kept because its Robolectric shadow is what answers the photo picker.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription(s(R.string.add_asset)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(s(R.string.add_asset)).performClick()
        keys.set(KEY)
        val label = listOf("Make: Makita", "Model: DHP484", "Serial No: 0123456", "Year: 2019", "Category: Tool")
        click(s(R.string.photo_choose))
        pick(activity, label(label))
        // The label's text fills the fields it names; identify adds what it is and a note.
        listOf("Makita DHP484", "Makita", "DHP484", "0123456", "2019", "Tool", "2019 Makita DHP484.").forEach { waitFor(it, millis = 10_000) }
        // The message formatted with an empty argument gives its fixed part, matched as a
        // substring of the full message.
        waitFor(s(R.string.photo_fill_filled, ""), substring = true)

        click(s(R.string.photo_choose))
        // An empty label is still a photo, one blank 160 by 160 slot, and the app reports nothing
        // found in it.
        pick(activity, label(emptyList()))
        waitFor(s(R.string.photo_fill_nothing), millis = 10_000)
        // Saving after the blank photo keeps what the first label filled: one asset with that
        // serial and category.
        click(s(R.string.save))
        rule.waitUntil(5_000) { store.assets.list().map { it.serialNumber to it.category } == listOf("0123456" to "Tool") }
    }

    /** A label whose lines the text-recognition stand-in reads: each drawn as a QR code, one under another. */
    private fun label(lines: List<String>): Bitmap {
        // Height is a 20-pixel top margin plus 140 pixels per line; maxOf keeps one slot for an
        // empty list, so two lines give 160 by 300 and none 160 by 160.
        val picture = Bitmap.createBitmap(160, 20 + 140 * maxOf(lines.size, 1), Bitmap.Config.ARGB_8888)
        picture.eraseColor(Color.WHITE)
        lines.forEachIndexed { i, line ->
            val bits = QRCodeWriter().encode(line, BarcodeFormat.QR_CODE, 120, 120)
            // The index walks row by row: it % 120 is x and it / 120 is y, matching the matrix's
            // get(x, y).
            val pixels = IntArray(120 * 120) { if (bits[it % 120, it / 120]) Color.BLACK else Color.WHITE }
            // Each code is drawn 20 pixels in from the left, 140 pixels below the one before,
            // leaving a 20-pixel white gap between codes.
            Canvas(picture).drawBitmap(Bitmap.createBitmap(pixels, 120, 120, Bitmap.Config.ARGB_8888), 20f, 20f + 140 * i, null)
        }
        return picture
    }

    private fun pick(activity: Activity, photo: Bitmap) {
        // A fresh name per pick, so two picks in one test never share a file.
        val file = File(app.cacheDir, "pick-${System.nanoTime()}.jpg")
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // Idle first, so the picker launch from the click has been recorded before it is read.
        rule.waitForIdle()
        // Robolectric records the started-for-result intent instead of showing a picker; answering
        // that intent with RESULT_OK and the file's uri delivers the photo.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private companion object {
        const val KEY = "test-key"
    }
}
