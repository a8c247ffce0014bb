/*
 * Drives the app's location pages, label pickers and their management screens, settings, backup
 * and restore, and the plan dialog end to end through MainActivity under Robolectric. Each test
 * first writes data straight into the application's store, then calls `restart` so the recreated
 * activity shows it, then drives the Compose UI by text taken from string resources. It asserts
 * both what is on screen and what the store holds afterwards. Robolectric shadows play the file
 * picker, location provider, permissions, dialler and content resolver, so no real system service
 * is reached.
 */
package au.solraro.assetlog.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import au.solraro.assetlog.data.AssetInput
import au.solraro.assetlog.data.LocalCurrency
import au.solraro.assetlog.data.MeterUnit
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Locations, label pickers and their management, settings, backups and the plan dialog, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class PlacesTest {
    /**
     * Launches MainActivity before each test; the helpers below reach both its Compose tree and
     * its ActivityScenario through this rule.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read through a getter on every use, so the store still comes from the application object
     * after `restart` recreates the activity; the application outlives the recreation, so seeded
     * data is kept.
     */
    private val store get() = (rule.activity.application as AssetlogApp).store
    private fun s(id: Int, vararg args: Any): String = rule.activity.getString(id, *args)
    /**
     * Passes `n` twice, once to pick the plural form and once as the format argument, so
     * `p(R.plurals.location_show_assets, 2)` yields the text shown for two assets.
     */
    private fun p(id: Int, n: Int): String = rule.activity.resources.getQuantityString(id, n, n)
    private fun text(id: Int, vararg args: Any) = rule.onNodeWithText(s(id, *args))
    /**
     * Finds an editable node whose text includes the given label, so a field is located by its
     * label rather than by what has been typed into it.
     */
    private fun field(id: Int) = rule.onNode(hasSetTextAction() and hasText(s(id)))
    /**
     * Limits a match to nodes under a dialog, so text that also appears on the screen behind the
     * dialog does not give two matches.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    /**
     * Polls for up to ten seconds until at least one node shows the text; `substring` allows a
     * match on part of a message whose remainder is not known in advance.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The same ten-second poll for conditions outside the UI, such as values in the store.
     */
    private fun waitUntil(check: () -> Boolean) = rule.waitUntil(10_000) { check() }

    private fun restart(waitText: String) {
        // Recreating the activity makes it load data that was written into the store after it
        // started.
        rule.activityRule.scenario.recreate()
        // Seeing the given text proves the recreated screen has loaded before the test goes on.
        waitFor(waitText)
    }

    private fun back() {
        // Sends back through the activity's own dispatcher, then waits for idle, so the next
        // lookup sees the screen that was returned to.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    private fun settings() {
        rule.onNodeWithContentDescription(s(R.string.settings)).performClick()
        // The currency heading is used as the sign that the settings page is showing.
        waitFor(s(R.string.settings_currency_heading))
    }

    /** Answers the file picker the screen just started with [uri]. */
    private fun choose(uri: Uri) {
        // Lets the click that launched the picker run first, so the started request has been
        // recorded before it is read below.
        rule.waitForIdle()
        rule.activityRule.scenario.onActivity {
            val shadow = shadowOf(it)
            // The result is matched to the recorded request, so it reaches the launcher that
            // started it, carrying RESULT_OK and `uri` as its data.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    private fun edit() {
        rule.onNodeWithContentDescription(s(R.string.location_edit)).performClick()
        // The rename note is shown only in the location editor, so it marks that the editor is
        // open.
        waitFor(s(R.string.location_rename_note))
    }

    @Test
    fun aLocationPageShowsItsPathDetailsWithTheDevicePositionWhatIsInsideAndItsTag() {
        // Ensuring the path "Shed › Shelf" creates Shed with Shelf inside it. Mower sits directly
        // in Shed and Drill in Shelf, so Shed's count of 2 below includes assets in places nested
        // inside it.
        store.locations.ensure("Shed › Shelf")
        store.assets.create(AssetInput("Mower", locationLabel = "Shed"))
        store.assets.create(AssetInput("Drill", locationLabel = "Shed › Shelf"))
        restart("Mower")
        rule.onNodeWithText("Mower").performClick()
        waitFor(s(R.string.section_details))
        rule.onNodeWithText("Shed").performClick()
        waitFor(p(R.plurals.location_show_assets, 2))
        rule.onNodeWithText("Shelf").assertExists()
        // Scrolling fails if no node carries Shed's short code, so this line checks that the tag
        // is shown.
        rule.onNodeWithText(store.locations.get("Shed")!!.shortCode).performScrollTo()
        text(R.string.location_no_details).assertExists()

        // Grants the location permission and feeds one fix, so the "here" button below has a
        // position to read.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(rule.activity.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = -33.8688; longitude = 151.2093; accuracy = 5f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        text(R.string.location_open_details).performScrollTo().performClick()
        waitFor(s(R.string.location_rename_note))
        field(R.string.location_description).performTextInput("Garden shed")
        text(R.string.location_gps_here).performScrollTo().performClick()
        // The position is shown to six decimal places, so -33.8688 appears as -33.868800.
        waitFor("-33.868800, 151.209300")
        field(R.string.location_access).performScrollTo().performTextInput("Key under the mat")
        field(R.string.location_contact).performScrollTo().performTextInput("Sam")
        field(R.string.location_phone).performScrollTo().performTextInput("0400 111 222")
        text(R.string.save).performScrollTo().performClick()
        // The call action appears only once the editor has closed and a phone number is saved.
        waitFor(s(R.string.location_call))
        val shed = store.locations.get("Shed")!!
        assertEquals(listOf(-33.8688, 151.2093, "Key under the mat", "Sam", "0400 111 222"),
            listOf(shed.coordinates?.latitude, shed.coordinates?.longitude, shed.accessNotes, shed.contactName, shed.contactPhone))
        text(R.string.location_call).performScrollTo().performClick()
        val dial = shadowOf(rule.activity).nextStartedActivity
        // Spaces in the phone number are percent-encoded as %20 in the tel: URI of the dial
        // intent.
        assertEquals(Intent.ACTION_DIAL to "tel:0400%20111%20222", dial.action to dial.dataString)

        // Tapping Shed's count opens the asset list for Shed, which holds Drill from Shelf as well
        // as Mower.
        rule.onNodeWithText(p(R.plurals.location_show_assets, 2)).performScrollTo().performClick()
        waitFor("Drill")
        rule.onNodeWithText("Mower").assertExists()
    }

    @Test
    fun aPlaceIsAddedInsideRenamedAndRemovedAfterNamingWhatIsInside() {
        store.locations.ensure("Shed")
        store.assets.create(AssetInput("Mower", locationLabel = "Shed"))
        restart("Mower")
        settings()
        text(R.string.manage_locations).performScrollTo().performClick()
        waitFor("Shed")
        rule.onNodeWithText("Shed").performClick()
        waitFor(p(R.plurals.location_show_assets, 1))

        // Adding "Bin" here creates it inside Shed, so its full path reads "Shed › Bin".
        text(R.string.location_add_here).performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Bin")
        text(R.string.location_add_confirm).performClick()
        waitFor("Shed › Bin")
        // Back returns from the new place to Shed's page, which still counts one asset.
        back()
        waitFor(p(R.plurals.location_show_assets, 1))

        edit()
        field(R.string.field_name).performTextClearance()
        field(R.string.field_name).performTextInput("Garage")
        text(R.string.save).performScrollTo().performClick()
        // Waits for the editor to close before looking for "Garage", since Garage also appears
        // inside the editor's own text field.
        waitUntil { rule.onAllNodesWithText(s(R.string.location_rename_note)).fetchSemanticsNodes().isEmpty() }
        waitFor("Garage")
        assertTrue(store.locations.get("Garage") != null)
        // After the rename, the record is found under the new path only, and the old path returns
        // null.
        assertNull(store.locations.get("Shed"))

        edit()
        text(R.string.location_remove).performScrollTo().performClick()
        // Before removing, the dialog names both the place inside (now under Garage) and the asset
        // that will lose its location.
        inDialog("Garage › Bin").assertExists()
        inDialog("Mower").assertExists()
        text(R.string.location_remove_confirm).performClick()
        waitUntil { store.locations.get("Garage") == null }
        // After removal, the inner place survives as a top-level "Bin", and the asset's location
        // label is cleared instead of the asset being deleted.
        assertEquals(listOf("Bin"), store.locations.list().map { it.path })
        assertNull(store.assets.list().single().locationLabel)
        // The body text of the location list shows once the removed place's page has closed.
        waitFor(s(R.string.manage_locations_body))
    }

    @Test
    fun theFormPicksACategoryBySearchAndALocationByBrowsingAndAddsInside() {
        store.locations.ensure("Shed › Shelf")
        store.locations.ensure("House")
        store.assets.create(AssetInput("Mower", category = "Garden", locationLabel = "House"))
        restart("Mower")
        rule.onNodeWithContentDescription(s(R.string.add_asset)).performClick()
        waitFor(s(R.string.new_asset))
        field(R.string.field_name).performTextInput("Edger")

        text(R.string.field_category).performClick()
        // Typing "gar" offers both the existing "Garden", matched without regard to case, and an
        // entry that would add "gar" as a new category.
        rule.onNode(hasSetTextAction() and hasText(s(R.string.label_search_or_add))).performTextInput("gar")
        inDialog(s(R.string.label_add, "gar")).assertExists()
        inDialog("Garden").performClick()

        text(R.string.field_location).performClick()
        // The location picker starts at the top level. Tapping Shed and then Shelf walks down,
        // offering a choice for the full path and a note that nothing is inside Shelf yet.
        inDialog("House").assertExists()
        inDialog("Shed").performClick()
        inDialog("Shelf").performClick()
        inDialog(s(R.string.location_choose, "Shed › Shelf")).assertExists()
        inDialog(s(R.string.location_none_inside)).assertExists()
        rule.onNode(hasSetTextAction() and hasText(s(R.string.location_search_or_add))).performTextInput("Top")
        // Adding "Top" from within Shelf creates it inside Shelf and selects the new place for the
        // asset.
        inDialog(s(R.string.location_add_inside, "Top", "Shed › Shelf")).performClick()

        text(R.string.save).performClick()
        waitFor(s(R.string.section_details))
        val edger = store.assets.list().single { it.name == "Edger" }
        assertEquals("Garden" to "Shed › Shelf › Top", edger.category to edger.locationLabel)
        // The asset's location id matches the newly created record, so the label and the stored
        // link agree.
        assertEquals(edger.locationId, store.locations.get("Shed › Shelf › Top")?.id)
    }

    @Test
    fun labelsAreRenamedAndMergedAndLocationsAddedAndOpened() {
        store.assets.create(AssetInput("Mower", category = "Garden"))
        store.assets.create(AssetInput("Drill", category = "Tools"))
        // "tools" differs from "Tools" only in case. After the rename and merge below, all three
        // assets end up as Garden, so Saw's label changed along with Drill's.
        store.assets.create(AssetInput("Saw", category = "tools"))
        restart("Mower")
        settings()
        text(R.string.manage_categories).performScrollTo().performClick()
        waitFor("Tools")
        rule.onNodeWithText("Tools").performClick()
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("Workshop")
        inDialog(s(R.string.rename)).performClick()
        waitFor("Workshop")
        rule.onNodeWithText("Workshop").performClick()
        rule.onNode(hasSetTextAction()).performTextClearance()
        // Typing the name of an existing label in any case turns the rename into a merge, and a
        // note names both labels.
        rule.onNode(hasSetTextAction()).performTextInput("garden")
        text(R.string.merge_label_note, "Workshop", "Garden").assertExists()
        inDialog(s(R.string.merge)).performClick()
        waitUntil { store.assets.list().all { it.category == "Garden" } }
        // The merged Garden row counts all three assets.
        waitFor("3")
        back()

        text(R.string.manage_locations).performScrollTo().performClick()
        text(R.string.location_add).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Attic")
        // The dialog's confirm button has the same text as the list's add action, so the match is
        // limited to a clickable node inside the dialog.
        rule.onNode(hasText(s(R.string.location_add)) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        // A newly added place opens on its own page with a count of zero assets.
        waitFor(p(R.plurals.location_show_assets, 0))
        assertEquals(listOf("Attic"), store.locations.list().map { it.path })
    }

    @Test
    fun settingsSetCurrencyUnitTotalAndOwnKeyAndOpenTheRegister() {
        // With an empty store the app opens on the no-assets screen.
        waitFor(s(R.string.no_assets_title))
        settings()
        waitFor(LocalCurrency.AUD.label)
        // Opens the currency choices by tapping the current one, AUD, and then picks USD.
        rule.onNodeWithText(LocalCurrency.AUD.label).performClick()
        rule.onNodeWithText(LocalCurrency.USD.label).performClick()
        waitUntil { store.settings.currency() == LocalCurrency.USD }
        text(R.string.meter_unit_mi).performClick()
        waitUntil { store.servicing.distanceUnit() == MeterUnit.MILES }
        text(R.string.settings_show_total).performClick()
        waitUntil { store.settings.showsTotalValue() }

        // Built on the same activity, this store reads the key that the settings screen saved, so
        // the test can check it directly.
        val keys = GeminiKeyStore(rule.activity)
        text(R.string.settings_own_key).performScrollTo().performClick()
        field(R.string.settings_key_field).performTextInput("my-key")
        text(R.string.settings_save_key).performScrollTo().performClick()
        waitFor(s(R.string.settings_key_saved))
        assertEquals("my-key", keys.get())
        text(R.string.settings_remove_key).performClick()
        // Once the key is removed, the entry field appears again in place of the saved state.
        waitUntil { rule.onAllNodes(hasSetTextAction() and hasText(s(R.string.settings_key_field))).fetchSemanticsNodes().isNotEmpty() }
        assertNull(keys.get())

        text(R.string.who_has_what).performScrollTo().performClick()
        // The register opens as its own screen in place of settings; back returns to settings.
        waitUntil { rule.onAllNodesWithText(s(R.string.settings_currency_heading)).fetchSemanticsNodes().isEmpty() }
        text(R.string.who_has_what).assertExists()
        back()
        waitFor(s(R.string.settings_currency_heading))
    }

    @Test
    fun backsUpWithAPassphraseTypedTwiceAndRestoresByMergeAndReplace() {
        store.assets.create(AssetInput("Mower"))
        store.settings.setCurrency(LocalCurrency.NZD)
        restart("Mower")
        settings()
        // The picked documents: the backup as it is written, and a file that is no backup.
        val resolver = shadowOf(rule.activity.contentResolver)
        val backup = Uri.parse("content://documents/home.assetlog")
        val written = ByteArrayOutputStream()
        resolver.registerOutputStream(backup, written)
        resolver.registerInputStreamSupplier(backup) { ByteArrayInputStream(written.toByteArray()) }
        val notes = Uri.parse("content://documents/notes.txt")
        resolver.registerInputStreamSupplier(notes) { ByteArrayInputStream("shopping list".toByteArray()) }
        text(R.string.backup_save).performScrollTo().performClick()
        field(R.string.backup_passphrase_field).performTextInput("correct horse")
        // A confirmation that differs from the first entry shows the mismatch text and keeps the
        // dialog's save button disabled.
        field(R.string.backup_passphrase_again).performTextInput("correct hose")
        text(R.string.backup_passphrase_mismatch).assertExists()
        inDialog(s(R.string.backup_save)).assertIsNotEnabled()
        field(R.string.backup_passphrase_again).performTextClearance()
        field(R.string.backup_passphrase_again).performTextInput("correct horse")
        inDialog(s(R.string.backup_save)).performClick()
        choose(backup)
        waitFor(s(R.string.backup_saved, p(R.plurals.label_asset_count, 1)))
        // Drill is added after the backup, so the two restore modes can be told apart by whether
        // Drill survives.
        store.assets.create(AssetInput("Drill"))

        // Starts a restore and answers the picker. A null passphrase skips the prompt, for a file
        // that is turned away before a passphrase is asked for. The prompt's confirm button uses
        // the backup_save text.
        fun open(file: Uri, passphrase: String?) {
            text(R.string.backup_restore).performScrollTo().performClick()
            choose(file)
            if (passphrase != null) {
                waitFor(s(R.string.backup_passphrase_open_title))
                field(R.string.backup_passphrase_field).performTextInput(passphrase)
                inDialog(s(R.string.backup_save)).performClick()
            }
        }
        open(backup, "wrong horse")
        waitFor(s(R.string.backup_wrong_passphrase))
        open(backup, "correct horse")
        waitFor(s(R.string.backup_confirm_title))
        // Keeping newer records merges the backup in, so Mower from the backup and Drill, added
        // later, are both present.
        text(R.string.backup_keep_newer).performClick()
        // "|" fills the second format argument as a marker; only the text before it is waited for,
        // as a substring, since what follows is not fixed.
        waitFor(s(R.string.backup_restored, p(R.plurals.label_asset_count, 1), "|").substringBefore("|"), substring = true)
        assertEquals(setOf("Mower", "Drill"), store.assets.list().map { it.name }.toSet())
        rule.onNodeWithText(LocalCurrency.NZD.label).performScrollTo().performClick()
        // The currency is changed to GBP so that a full replace can be seen to bring back NZD from
        // the backup.
        rule.onNodeWithText(LocalCurrency.GBP.label).performClick()
        waitUntil { store.settings.currency() == LocalCurrency.GBP }
        open(backup, "correct horse")
        waitFor(s(R.string.backup_confirm_title))
        // Confirming replaces everything: only the backed-up Mower remains, and the currency
        // returns to NZD.
        text(R.string.backup_confirm).performClick()
        waitUntil { rule.onAllNodesWithText(s(R.string.backup_working)).fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("Mower"), store.assets.list().map { it.name })
        waitFor(LocalCurrency.NZD.label)

        open(notes, null)
        // A plain text file is reported as not a backup.
        waitFor(s(R.string.backup_not_a_backup))
    }

    @Test
    fun thePlanDialogExplainsABlockedSixthAssetAndShowsThePlanFromSettings() {
        (1..5).forEach { store.assets.create(AssetInput("Asset $it")) }
        restart("Asset 1")
        rule.onNodeWithContentDescription(s(R.string.add_asset)).performClick()
        waitFor(s(R.string.plan_limit_title))
        // The blocked-add dialog shows the free status with band 5, the count of 5 assets, the
        // archive hint, the bands 50, 100 and 200 but not 500, and the note that plans are not on
        // sale.
        inDialog(s(R.string.plan_free_status) + " · " + s(R.string.plan_band, 5)).assertExists()
        inDialog(p(R.plurals.label_asset_count, 5)).assertExists()
        inDialog(s(R.string.plan_archive_hint)).assertExists()
        listOf(50, 100, 200).forEach { inDialog(s(R.string.plan_band, it)).assertExists() }
        inDialog(s(R.string.plan_band, 500)).assertDoesNotExist()
        inDialog(s(R.string.plan_not_on_sale)).assertExists()
        text(R.string.plan_close).performClick()
        text(R.string.plan_limit_title).assertDoesNotExist()
        // Closing the dialog creates nothing; the store still holds five active assets.
        assertEquals(5L, store.assets.activeCount())

        settings()
        rule.onNode(hasText(s(R.string.settings_plan_button)) and hasClickAction()).performScrollTo().performClick()
        inDialog(s(R.string.plan_title)).assertExists()
        // Opened from settings, the dialog is titled differently, leaves out the archive hint and
        // shows the band of 1000.
        inDialog(s(R.string.plan_archive_hint)).assertDoesNotExist()
        inDialog(s(R.string.plan_band, 1000)).assertExists()
        assertTrue(rule.onAllNodesWithText(s(R.string.plan_not_on_sale)).fetchSemanticsNodes().size == 1)
    }
}
