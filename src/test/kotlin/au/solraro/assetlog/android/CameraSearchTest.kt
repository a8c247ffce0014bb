/*
 * Drives the camera-search menu of MainActivity through Compose test nodes: scanning tags,
 * matching a picked or taken photo against asset photos, and reading an odometer from a photo.
 * Test images come from two helpers: picture draws a two-by-two grid of colour blocks with an
 * optional QR code, and qr renders text with ZXing. Tests put the image the camera should see in
 * StandInCamera.view, and close() clears it after each test. Gallery and system-camera results go
 * back to the activity through Robolectric's shadow, using the last activity started for a result,
 * so the activity must be launched and the search begun before a result can be delivered.
 */
package au.solraro.assetlog.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import au.solraro.assetlog.core.ShortCode
import au.solraro.assetlog.core.TagUrl
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetInput
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.MeterUnit
import au.solraro.assetlog.data.PhotoKind
import au.solraro.assetlog.stubs.StandInCamera
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.time.LocalDate
import kotlin.test.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Camera search from the asset list: QR tags, photo matches and the odometer reading of a photo. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraSearchTest {
    /**
     * An empty compose rule is used because each test fills the store before launching the
     * activity itself.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<AssetlogApp>()
    /**
     * A getter, so every use goes through the application's current store.
     */
    private val store: AssetlogStore get() = app.store
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Set by onActivity in launch; pick and the permission answer need it, so they work only after
     * launch.
     */
    private lateinit var activity: Activity

    @After fun close() {
        scenario?.close()
        // The camera view is a shared static field, and clearing it keeps one test's image out of
        // the next.
        StandInCamera.view = null
    }

    /**
     * Formats string resources with arguments, so texts are matched exactly as the app shows them.
     */
    private fun s(id: Int, vararg args: Any): String = app.getString(id, *args)

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    /**
     * Matches by substring, so text inside a longer line counts; it fails after five seconds.
     */
    private fun waitFor(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        waitFor(text)
        // Clicks the first of possibly several nodes whose text matches exactly.
        rule.onAllNodesWithText(text)[0].performClick()
    }

    /**
     * Keeps only nodes inside a dialog, so an asset name in the match dialog is told apart from
     * the same name in the list behind it.
     */
    private fun inDialog(text: String) = rule.onAllNodes(hasText(text) and hasAnyAncestor(isDialog()))

    private fun search(way: Int) {
        // Waits for the camera-search button, opens its menu, then chooses a way by its string
        // resource.
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription(s(R.string.camera_search)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(s(R.string.camera_search)).performClick()
        click(s(way))
    }

    private fun says(message: String) {
        waitFor(message)
        // Dismisses the message with the platform OK label.
        rule.onAllNodesWithText(app.getString(android.R.string.ok))[0].performClick()
    }

    /**
     * The asset counts as open once its short code is on screen.
     */
    private fun opened(asset: Asset) = waitFor(asset.shortCode)

    /** Four colour blocks, with [text] as a QR code in a corner: what the text-recognition stand-in reads. */
    private fun picture(vararg colours: Int, text: String? = null): Bitmap {
        // The 240 by 240 bitmap holds four 120-pixel quadrants. Colour i goes to column i % 2 and
        // row i / 2, so index 0 is top left, 1 top right, 2 bottom left and 3 bottom right.
        // Quadrants with no colour stay transparent.
        val picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(picture)
        colours.forEachIndexed { i, colour ->
            val x = (i % 2) * 120f
            val y = (i / 2) * 120f
            canvas.drawRect(x, y, x + 120f, y + 120f, Paint().apply { color = colour })
        }
        // A 90-pixel code drawn at 150,150 ends at 240, so it lies wholly inside the bottom-right
        // block.
        text?.let { canvas.drawBitmap(qr(it, 90), 150f, 150f, null) }
        return picture
    }

    private fun qr(text: String, side: Int): Bitmap {
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        // Pixel index it maps to column it % side and row it / side, which is the x, y order the
        // matrix expects. Set bits become black and clear bits white.
        val pixels = IntArray(side * side) { if (bits[it % side, it / side]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888)
    }

    private fun withPhoto(name: String, photo: Bitmap): Asset = store.assets.create(AssetInput(name)).also {
        // Stores a JPEG and a thumbnail, both made from the same bitmap.
        store.photos.setPhoto(it.id, PhotoKind.ASSET, PhotoProcessing.toJpeg(photo), PhotoProcessing.thumbnail(photo))
    }

    private fun pick(photo: Bitmap) {
        // nanoTime keeps file names apart when one test picks several photos.
        val file = File(app.cacheDir, "pick-${System.nanoTime()}.jpg")
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        rule.waitForIdle()
        // Takes the intent the app started for a result and answers it with the file's URI, as a
        // gallery would.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Two far-apart colour families, one red and yellow, the other blue and cyan. The tests expect
     * a red picture to match only the red asset.
     */
    private val reds = intArrayOf(Color.RED, Color.YELLOW, Color.rgb(200, 40, 40), Color.rgb(120, 0, 0))
    private val blues = intArrayOf(Color.BLUE, Color.CYAN, Color.rgb(20, 40, 160), Color.rgb(0, 0, 90))

    @Test fun tagsOpenTheirAssetOrLocationAndOthersAreRefused() {
        // The Ute sits at Carport, so after the Shed tag only Mower should stay listed.
        val mower = store.assets.create(AssetInput("Mower", locationLabel = "Shed"))
        store.assets.create(AssetInput("Ute", locationLabel = "Carport"))
        val shed = store.locations.ensure("Shed")
        launch()

        // Nothing has been set for the camera view yet, and the first scan is expected to end in
        // the failure message.
        search(R.string.camera_search_tag)
        says(s(R.string.tag_scan_failed))
        // A URL that is not a tag gets the not-ours message. A well-formed tag for a random short
        // code gets the unknown message, with the code in display form.
        StandInCamera.view = qr("https://example.com/not-a-tag", 200)
        search(R.string.camera_search_tag)
        says(s(R.string.tag_scan_not_ours, "LogKeeper"))
        val unknown = ShortCode.random()
        StandInCamera.view = qr(TagUrl.format(unknown), 200)
        search(R.string.camera_search_tag)
        says(s(R.string.tag_scan_unknown, ShortCode.display(unknown)))

        // A location tag filters the list: the Ute disappearing while Mower stays shows that only
        // assets at Shed remain.
        StandInCamera.view = qr(TagUrl.format(shed.shortCode), 200)
        search(R.string.camera_search_tag)
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Ute").fetchSemanticsNodes().isEmpty() }
        waitFor("Mower")

        StandInCamera.view = qr(TagUrl.format(mower.shortCode), 200)
        search(R.string.camera_search_tag)
        opened(mower)
    }

    @Test fun aPickedPhotoOffersTheAssetsItLooksLike() {
        val mower = store.assets.create(AssetInput("Red mower"))
        val boat = store.assets.create(AssetInput("Blue boat"))
        launch()
        search(R.string.camera_search_library)
        pick(picture(*reds))
        // No asset has a photo yet, so there is nothing to match against.
        says(s(R.string.photo_match_no_photos))

        // A full photo stands in when there is no thumbnail.
        store.photos.setPhoto(mower.id, PhotoKind.ASSET, PhotoProcessing.toJpeg(picture(*reds)), null)
        store.photos.setPhoto(boat.id, PhotoKind.ASSET, PhotoProcessing.toJpeg(picture(*blues)), null)
        search(R.string.camera_search_library)
        // An all-green picture resembles neither asset, so the dialog reports no match and is
        // cancelled.
        pick(picture(Color.GREEN, Color.GREEN, Color.rgb(0, 120, 0), Color.rgb(0, 60, 0)))
        waitFor(s(R.string.photo_match_none))
        rule.onAllNodesWithText(app.getString(android.R.string.cancel))[0].performClick()

        search(R.string.camera_search_library)
        pick(picture(*reds))
        rule.waitUntil(5_000) { inDialog("Red mower").fetchSemanticsNodes().isNotEmpty() }
        // The red picture must offer only the red asset.
        assertEquals(0, inDialog("Blue boat").fetchSemanticsNodes().size)
        inDialog("Red mower")[0].performClick()
        opened(mower)
    }

    @Test fun theInAppCameraReadsAnOdometerAndLogsTheReading() {
        val ute = withPhoto("Ute", picture(*blues))
        val meter = store.servicing.addMeter(ute.id, MeterUnit.KILOMETRES, null)
        // Two readings thirty days apart, 40,000 then 40,600, make a 600 km month.
        store.servicing.logReading(meter.id, 40_000.0, false, true, LocalDate.now().minusDays(60).toString())
        store.servicing.logReading(meter.id, 40_600.0, false, true, LocalDate.now().minusDays(30).toString())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The grouped digits "045,231" join to 045231, which parses as 45231. That is above the
        // latest 40,600, so it is kept and shown as 45,231 km.
        StandInCamera.view = picture(*blues, text = "045,231 km")
        launch()

        search(R.string.camera_search_photo)
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription(s(R.string.photo_take)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(s(R.string.photo_take)).performClick()
        // The odometer note appears in the match dialog, and choosing Ute carries the reading on
        // to the save step.
        waitFor(s(R.string.photo_match_odometer_note))
        inDialog("Ute")[0].performClick()

        // 4,631 km in the month after a 600 km month asks first.
        waitFor("45,231 km")
        click(s(R.string.photo_reading_save))
        click(s(R.string.save_anyway))
        // Polls the store until the meter's latest value is the confirmed reading.
        rule.waitUntil(5_000) { store.servicing.meters(ute.id).single().latestValue == 45_231.0 }
        opened(ute)
    }

    @Test fun withoutTheCameraPermissionTheSystemCameraTakesThePhoto() {
        withPhoto("Ute", picture(*blues))
        launch()
        search(R.string.camera_search_photo)
        rule.waitForIdle()
        val request = shadowOf(activity).lastRequestedPermission
        // Answers the permission request as denied, after which the app is expected to start the
        // system camera instead.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.waitForIdle()

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        // The capture result carries no data, so the photo is written first to photos/capture.jpg
        // in the cache directory, the file the app reads.
        File(app.cacheDir, "photos/capture.jpg").outputStream().use { picture(*blues).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        rule.waitUntil(5_000) { inDialog("Ute").fetchSemanticsNodes().isNotEmpty() }
        // The blue picture holds no digits, so besides the Ute match the dialog reports that no
        // reading was found.
        waitFor(s(R.string.photo_match_no_reading))
    }
}
