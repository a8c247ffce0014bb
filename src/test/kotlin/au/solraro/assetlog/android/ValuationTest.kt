/*
 * Tests hand-entered valuations through the UI, starting from a seeded AI estimate. A value of
 * your own is then entered, checked for errors, given a photo as paperwork, edited and removed.
 * Each step acts by visible text or field label, waits up to five seconds for the screen, and
 * checks the store as well as the labels. A picked photo is returned through Robolectric's shadow
 * of the launched activity, which is why openValuations keeps it.
 */
package au.solraro.assetlog.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetInput
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.ValuationKind
import au.solraro.assetlog.scan.AssetScan
import au.solraro.assetlog.scan.ScanConfidence
import java.io.File
import kotlin.test.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Values by hand: entered with a date and paperwork, edited, removed; the history and the current value. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ValuationTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<AssetlogApp>()
    private val store: AssetlogStore get() = app.store
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var activity: Activity

    /**
     * Closes the activity launched by openValuations after each test.
     */
    @After fun close() { scenario?.close() }

    private fun s(id: Int, vararg args: Any): String = app.getString(id, *args)

    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * index picks among several enabled matches, such as the Edit buttons of history rows; the
     * wait holds until more than index of them exist.
     */
    private fun click(text: String, index: Int = 0) {
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text).and(isEnabled())).fetchSemanticsNodes().size > index }
        rule.onAllNodes(hasText(text).and(isEnabled()))[index].apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * Finds the editable field by its label, clears it and types, so a second call replaces the
     * text rather than appending to it.
     */
    private fun type(label: String, text: String) {
        waitFor(label)
        rule.onAllNodes(hasText(label).and(hasSetTextAction()))[0].apply { performTextClearance(); performTextInput(text) }
    }

    private fun openValuations(asset: Asset) {
        // The activity is kept for pickPhoto's shadow calls.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        click(asset.name)
        click(s(R.string.valuation_open))
    }

    private fun pickPhoto() {
        val file = File(app.cacheDir, "receipt.jpg")
        // A blank white 300 by 400 JPEG is enough to count as paperwork.
        val bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        rule.waitForIdle()
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test fun entersEditsAndRemovesAValueByHandWithPaperwork() {
        val camera = store.assets.create(AssetInput("Camera"))
        // An AI estimate of 800 to 900 AUD recorded today, so it is newer than the hand value
        // dated 2025-03-01 below.
        store.valuations.record(
            camera.id,
            AssetScan(null, null, null, null, null, null, 800.0, 900.0, "AUD", null, ScanConfidence.MEDIUM, null, emptyList()),
        )
        openValuations(camera)
        waitFor("$800 to $900")
        // The expected line is built from the same strings as the app, with today's ISO date.
        waitFor(s(R.string.value_ai) + " · " + s(R.string.value_valued_on, java.time.LocalDate.now().toString()))

        click(s(R.string.value_enter))
        // Saving the empty form shows the amount error.
        click(s(R.string.save))
        waitFor(s(R.string.error_amount))
        // The amount accepts a thousands separator: "1,200" is stored as 1200.
        type(s(R.string.value_amount), "1,200")
        // The date field's label is the valued-on text with an empty argument, trimmed of the
        // space left around it.
        type(s(R.string.value_valued_on, "").trim(), "2099-01-01")
        click(s(R.string.save))
        // A date in the future is out of range, so Save is refused again.
        waitFor(s(R.string.error_range))
        type(s(R.string.value_valued_on, "").trim(), "2025-03-01")
        type(s(R.string.value_source), "Receipt")
        click(s(R.string.photo_choose))
        pickPhoto()
        waitFor(s(R.string.photo_remove))
        click(s(R.string.save))
        rule.waitUntil(5_000) { store.valuations.list(camera.id).size == 2 }
        val mine = store.valuations.list(camera.id).single { it.kind == ValuationKind.MANUAL }
        // A hand value is one amount, stored as equal low and high, and the picked photo sets
        // hasEvidence.
        assertEquals(listOf(1200.0, 1200.0, true), listOf(mine.priceLow, mine.priceHigh, mine.hasEvidence))
        assertEquals("Receipt", mine.basis)

        // Your value is current even though the AI estimate is newer.
        waitFor(s(R.string.value_yours) + " · " + s(R.string.value_valued_on, "2025-03-01"))
        waitFor(s(R.string.value_yours) + " · " + s(R.string.value_current))
        // The paperwork opens from your value's row and closes with the scan sheet's close button.
        click(s(R.string.value_view_paperwork))
        waitFor(s(R.string.value_paperwork))
        click(s(R.string.scan_close))

        // History is newest first: the AI estimate, then your value.
        click(s(R.string.value_edit), index = 1)
        waitFor(s(R.string.value_edit_yours))
        // Only the amount changes; the store's current value follows it to 1500.
        type(s(R.string.value_amount), "1500")
        click(s(R.string.save))
        rule.waitUntil(5_000) { store.valuations.current(camera.id)?.priceLow == 1500.0 }
        waitFor("$1,500")

        // Removing your value leaves only the AI estimate, which becomes current again.
        click(s(R.string.value_remove), index = 1)
        rule.waitUntil(5_000) { store.valuations.list(camera.id).map { it.kind } == listOf(ValuationKind.AI) }
        waitFor(s(R.string.value_ai) + " · " + s(R.string.value_current))
    }
}
