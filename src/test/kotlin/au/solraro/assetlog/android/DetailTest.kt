/*
 * Fills the store directly, then opens the asset detail page of MainActivity and checks what it
 * shows and edits. That covers converted prices, meters and next service, photos with crop and
 * rotate, owner shares, the register of people and their holdings, and the tag. Helpers wait up to
 * WAIT milliseconds for text, click the last matching node once it is enabled, and answer the
 * photo picker through Robolectric's shadow with a plain blue JPEG. Steps that save through the UI
 * wait on the store afterwards, so each assertion reads what was actually written.
 */
package au.solraro.assetlog.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetInput
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.LocalCurrency
import au.solraro.assetlog.data.MeterUnit
import au.solraro.assetlog.data.OwnerShare
import au.solraro.assetlog.data.PersonInput
import au.solraro.assetlog.data.PhotoKind
import au.solraro.assetlog.data.TaskDraft
import au.solraro.assetlog.scan.ExchangeRate
import au.solraro.assetlog.scheduling.CalendarUnit
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import kotlin.test.assertEquals

/** How long a step may take on a busy machine. */
private const val WAIT = 20_000L

/** The asset detail page: its sections, photos, owners, the who-has-what register and the tag. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DetailTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<AssetlogApp>()
    private val store: AssetlogStore get() = app.store
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var activity: Activity

    /**
     * Closes the activity after each test so the next launch starts fresh.
     */
    @After fun close() { scenario?.close() }

    private fun s(id: Int, vararg args: Any): String = app.getString(id, *args)

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    /**
     * Matches exactly unless substring is set, which is needed for values inside longer formatted
     * lines.
     */
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(WAIT) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks the topmost (last) node showing [text] once it is there and enabled. */
    private fun click(text: String) {
        rule.waitUntil(WAIT) {
            // Passes once the last matching node exists and lacks the Disabled semantics property.
            rule.onAllNodesWithText(text).fetchSemanticsNodes().lastOrNull()
                ?.let { SemanticsProperties.Disabled !in it.config } == true
        }
        rule.waitForIdle()
        val all = rule.onAllNodesWithText(text)
        val node = all[all.fetchSemanticsNodes().size - 1]
        // performScrollTo throws for a node outside any scrollable container; runCatching ignores
        // that, and the click still goes ahead.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun open(asset: Asset) {
        launch()
        // The asset is opened from the list by clicking its name.
        click(asset.name)
    }

    /** Answers the photo picker with a plain JPEG of the given size. */
    private fun pickPhoto(width: Int, height: Int) {
        // The file is named by width, and each pick in these tests uses a different width.
        val file = File(app.cacheDir, "pick-$width.jpg")
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        rule.waitForIdle()
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test fun viewsAnAssetWithConvertedPriceMetersAndNextService() {
        // The purchase price is entered while the currency is USD. The currency then becomes AUD
        // with a USD to AUD rate of 1.5, so the price of 1000 should show as $1,500.
        store.settings.setCurrency(LocalCurrency.USD)
        val ute = store.assets.create(AssetInput("Ute", make = "Toyota", model = "Hilux", locationLabel = "Shed", purchasePrice = 1000.0))
        store.settings.setCurrency(LocalCurrency.AUD)
        store.rates.save("USD", "AUD", ExchangeRate(1.5, "2026-01-01"))
        store.valuations.recordManual(ute.id, 30_000.0, null, null)
        val meter = store.servicing.addMeter(ute.id, MeterUnit.KILOMETRES, null)
        store.servicing.logReading(meter.id, 12_345.0, isReplacement = false, confirmed = true)
        // Positional arguments: a title with no details or component, recurring every six months,
        // no meter, interval, last-done date or reading, and the reminder off with a zero lead.
        store.servicing.saveTask(ute.id, null, TaskDraft("Oil change", null, null, true, 6, CalendarUnit.MONTH, null, null, null, null, false, 0))

        open(ute)
        // Each value may sit inside a longer line, so these waits match by substring.
        listOf("Toyota", "Shed", "$30,000", "$1,500", "12,345", "Oil change").forEach { waitFor(it, substring = true) }
    }

    @Test fun addsCropsViewsReplacesAndRemovesPhotos() {
        val drill = store.assets.create(AssetInput("Drill"))
        open(drill)
        click(s(R.string.photo_add))
        click(s(R.string.photo_choose_photo))
        pickPhoto(400, 300)
        // Rotates once in the crop screen before using the photo.
        click(s(R.string.crop_rotate))
        click(s(R.string.crop_use))
        // Polls the store until the crop is saved as the asset's only photo.
        rule.waitUntil(WAIT) { store.photos.kinds(drill.id) == listOf(PhotoKind.ASSET) }
        // Turned a quarter, the 400×300 photo is stored upright as 300×400.
        val stored = store.photos.photo(drill.id, PhotoKind.ASSET)!!
        assertEquals(300, BitmapFactory.decodeByteArray(stored, 0, stored.size).width)

        // The spec-plate photo is used as picked, with no rotation.
        click(s(R.string.photo_spec_plate_add))
        click(s(R.string.photo_choose_photo))
        pickPhoto(200, 100)
        click(s(R.string.crop_use))
        rule.waitUntil(WAIT) { store.photos.kinds(drill.id).size == 2 }

        // The asset photo full screen, replaced by a new one, then removed.
        rule.waitUntil(WAIT) { rule.onAllNodesWithContentDescription(s(R.string.photo_asset)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(s(R.string.photo_asset)).performClick()
        click(s(R.string.photo_change_action))
        click(s(R.string.photo_choose_photo))
        // Keeps the stored bytes, so the wait below can tell when the replacement has been
        // written.
        val before = store.photos.photo(drill.id, PhotoKind.ASSET)!!
        pickPhoto(600, 200)
        click(s(R.string.crop_use))
        // contentEquals compares the bytes, since equals on arrays compares identity.
        rule.waitUntil(WAIT) { !store.photos.photo(drill.id, PhotoKind.ASSET)!!.contentEquals(before) }
        rule.onNodeWithContentDescription(s(R.string.photo_asset)).performClick()
        // The replaced asset photo is opened full screen and removed, which leaves only the spec
        // plate.
        click(s(R.string.photo_remove))
        rule.waitUntil(WAIT) { store.photos.kinds(drill.id) == listOf(PhotoKind.SPEC_PLATE) }
    }

    @Test fun ownersSplitEvenlyRefuseBadTotalsAndAddPeople() {
        val boat = store.assets.create(AssetInput("Boat"))
        store.people.add(PersonInput("Ann"))
        store.people.add(PersonInput("Bob"))
        open(boat)
        click(s(R.string.owners_none))
        listOf("Ann", "Bob").forEach { click(s(R.string.owners_add)); click(it) }
        click(s(R.string.save))
        // Two owners added without typing any shares get fifty percent each.
        rule.waitUntil(WAIT) { store.people.owners(boat.id).map { it.percent } == listOf(50.0, 50.0) }

        // 60 + 50 is refused.
        click("Ann 50%, Bob 50%")
        // Edits the first editable field holding "50". The check reads only whether save is
        // enabled and never clicks it.
        rule.onAllNodes(hasSetTextAction() and hasText("50"))[0].performTextReplacement("60")
        rule.onNodeWithText(s(R.string.save)).assertIsNotEnabled()

        // A new person joins and the shares are spread again; a second "ann" asks first.
        click(s(R.string.owners_add))
        click(s(R.string.person_add))
        rule.onNode(hasSetTextAction() and hasText(s(R.string.person_name))).performTextInput("Cara")
        click(s(R.string.save))
        // Thirds of 100 at two decimals reach 100 only when one share takes the extra hundredth:
        // 33.34 + 33.33 + 33.33.
        waitFor("33.34")
        click(s(R.string.owners_add))
        click(s(R.string.person_add))
        // Lower-case "ann" matches the existing Ann when case is ignored, which brings up the
        // same-name question.
        rule.onNode(hasSetTextAction() and hasText(s(R.string.person_name))).performTextInput("ann")
        click(s(R.string.save))
        waitFor(s(R.string.person_same_name, "Ann"))
        click(s(R.string.save_anyway))
        // Counted ignoring case: after save anyway, both Ann and ann exist.
        rule.waitUntil(WAIT) { store.people.list().count { it.name.equals("ann", ignoreCase = true) } == 2 }
    }

    @Test fun registerListsHoldingsAndEditsMergesAndRemovesPeople() {
        val car = store.assets.create(AssetInput("Car"))
        val van = store.assets.create(AssetInput("Van"))
        val ann = store.people.add(PersonInput("Ann"))
        val bob = store.people.add(PersonInput("Bob"))
        store.people.setOwners(car.id, listOf(OwnerShare(ann.id, 100.0)))
        // Each person owns one vehicle outright.
        store.people.setOwners(van.id, listOf(OwnerShare(bob.id, 100.0)))
        launch()
        // The register is reached through settings.
        rule.onNodeWithContentDescription(s(R.string.settings)).performClick()
        click(s(R.string.who_has_what))
        waitFor("Car")

        click("Ann")
        rule.onNode(hasSetTextAction() and hasText(s(R.string.person_name))).apply { performTextClearance(); performTextInput("Anne") }
        click(s(R.string.save))
        // No editable fields left means the edit dialog has closed.
        rule.waitUntil(WAIT) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        click("Bob")
        // Merging Bob into Anne should leave one person holding both the car and the van.
        click(s(R.string.person_merge))
        click("Anne")
        rule.waitUntil(WAIT) {
            store.people.holdings().map { h -> h.person?.name to h.assets.map { it.asset.name } } == listOf("Anne" to listOf("Car", "Van"))
        }

        click("Anne")
        // Remove is clicked a second time on whatever appears after the first click.
        click(s(R.string.remove))
        click(s(R.string.remove))
        rule.waitUntil(WAIT) { store.people.list().isEmpty() }
        // With nobody left, the page shows the no-owner text.
        waitFor(s(R.string.owners_no_owner))
    }

    @Test fun tagShowsTheShortCode() {
        val saw = store.assets.create(AssetInput("Saw"))
        open(saw)
        waitFor(saw.shortCode, substring = true)
        // The QR code's content description carries the asset's name.
        rule.onNodeWithContentDescription(s(R.string.tag_qr, "Saw")).assertExists()
    }
}
