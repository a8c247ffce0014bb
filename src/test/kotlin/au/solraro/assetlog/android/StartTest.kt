/*
 * Drives MainActivity through its Compose screens under Robolectric, on a screen 900dp tall. The
 * tests cover the empty start, adding, the plan limit, filters, the Due tab, editing and currency
 * conversion. Most tests seed the app's store directly, then recreate the activity so the root
 * reloads, and check the result both on screen and back in the store. The helpers share one
 * pattern: resolve a string resource, find the node by its visible text or field label, and poll
 * for up to ten seconds. Polling is needed because screens load their data after they first
 * appear. The test that swaps the shared currency host puts it back in a finally block.
 */
package au.solraro.assetlog.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import au.solraro.assetlog.data.AssetInput
import au.solraro.assetlog.data.LocalCurrency
import au.solraro.assetlog.data.MeterUnit
import au.solraro.assetlog.data.TaskDraft
import au.solraro.assetlog.scan.AssetScan
import au.solraro.assetlog.scan.CurrencyConversion
import au.solraro.assetlog.scan.ScanConfidence
import au.solraro.assetlog.scheduling.CalendarUnit
import au.solraro.assetlog.stubs.ExchangeRateServer
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start and the root's jobs, each from MainActivity as a user goes, on a phone-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class StartTest {
    /**
     * Launches MainActivity before each test; rule.activity and rule.activityRule.scenario below
     * both reach that same instance.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, so each use reads the store from the application of the
     * current activity.
     */
    private val store get() = (rule.activity.application as AssetlogApp).store
    /**
     * Resolves a string resource with optional format arguments, so the tests match the app's own
     * text rather than copies of it.
     */
    private fun s(id: Int, vararg args: Any): String = rule.activity.getString(id, *args)
    private fun text(id: Int) = rule.onNodeWithText(s(id))
    /**
     * Finds an editable node by its label: hasText matches a field's label as well as its content,
     * and hasSetTextAction rules out plain text with the same words.
     */
    private fun field(id: Int) = rule.onNode(hasSetTextAction() and hasText(s(id)))
    /**
     * Polls for up to ten seconds until at least one node shows the text; with substring true, a
     * node only has to contain it.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The opposite wait: returns once no node shows the text, for sheets and dialogs that take a
     * moment to close.
     */
    private fun gone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Starts the activity again, so the root reads what a test put in the store. */
    private fun restart(waitText: String) {
        // Lets pending composition and store work finish first, so the recreated activity reads
        // the seeded data rather than racing it.
        rule.waitForIdle()
        rule.activityRule.scenario.recreate()
        // Waiting for text that only the reloaded list can show proves the root has read the store
        // again before the test goes on.
        waitFor(waitText)
    }

    private fun back() {
        // Sends back through the activity's dispatcher on the main thread, the route a system back
        // takes, so each screen's own back handling runs.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    private fun edit() {
        // Opens the asset editor from the detail screen and returns only once the editor's title
        // is shown.
        rule.onNodeWithContentDescription(s(R.string.edit)).performClick()
        waitFor(s(R.string.edit_asset))
    }

    /** Picks [value] in a label field, adding it as new. */
    private fun pick(label: Int, search: Int, value: String) {
        // Scrolls the label field into view and opens its picker, types into the picker's search
        // box, then taps the entry offering to add that value.
        text(label).performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasText(s(search))).performTextInput(value)
        rule.onNodeWithText(s(R.string.label_add, value)).performClick()
    }

    @Test
    fun startsOnTheAssetsTabAndSaysHowToAddTheFirstAsset() {
        // With an empty store the Assets tab is the selected one, and the empty state explains how
        // to add the first asset.
        waitFor(s(R.string.no_assets_title))
        rule.onNode(hasText(s(R.string.tab_assets)) and isSelected()).assertExists()
        text(R.string.no_assets_body).assertIsDisplayed()
        text(R.string.add_first_asset).assertIsDisplayed()
    }

    @Test
    fun addsAnAssetAndOpensItsDetailButRefusesABlankName() {
        waitFor(s(R.string.no_assets_title))
        text(R.string.add_first_asset).performClick()
        waitFor(s(R.string.new_asset))
        // A name of only spaces leaves Save disabled; the field is then cleared so the real name
        // is not appended to the spaces.
        field(R.string.field_name).performTextInput("   ")
        text(R.string.save).assertIsNotEnabled()
        field(R.string.field_name).performTextClearance()
        field(R.string.field_name).performTextInput("Ute")
        pick(R.string.field_category, R.string.label_search_or_add, "Vehicle")
        pick(R.string.field_location, R.string.location_search_or_add, "Garage")
        // Each field is scrolled to before typing, since the form runs past the screen and text
        // input needs the node in view.
        listOf(
            R.string.field_make to "Toyota", R.string.field_model to "Hilux", R.string.field_serial to "SN1",
            R.string.field_year to "2019", R.string.field_purchase_price to "\$42,000", R.string.field_notes to "Work ute",
        ).forEach { (id, value) -> field(id).performScrollTo().performTextInput(value) }
        // Saving opens the new asset's detail, whose details section shows the model typed above.
        text(R.string.save).performClick()
        waitFor(s(R.string.section_details))
        rule.onNodeWithText("Hilux").assertExists()
        // Exactly one asset is saved: the typed "$42,000" is read as 42000.0, the year text as the
        // number 2019, and the currency is AUD without being chosen.
        val saved = store.assets.list().single()
        assertEquals(
            listOf("Ute", "Vehicle", "Garage", "Toyota", "SN1", 2019, 42000.0, "AUD", "Work ute"),
            listOf(saved.name, saved.category, saved.locationLabel, saved.make, saved.serialNumber, saved.year,
                saved.purchasePrice, saved.purchaseCurrency, saved.notes),
        )
    }

    @Test
    fun theSixthActiveAssetOpensThePlanDialogButArchivedOnesDontCount() {
        // Five active assets are created straight in the store, then the root is reloaded to see
        // them.
        val ids = (1..5).map { store.assets.create(AssetInput("Asset $it")).id }
        restart("Asset 1")
        rule.onNodeWithContentDescription(s(R.string.add_asset)).performClick()
        // The plan dialog opens in place of the new-asset form, which must not appear.
        waitFor(s(R.string.plan_limit_title))
        text(R.string.new_asset).assertDoesNotExist()
        text(R.string.plan_close).performClick()
        gone(s(R.string.plan_limit_title))
        // Archiving one leaves four active; after a reload the same add button opens the form, so
        // archived assets do not count toward the limit.
        store.assets.setArchived(ids[0], true)
        // Waits for Asset 2, since Asset 1 is now archived and the default list hides archived
        // assets.
        restart("Asset 2")
        rule.onNodeWithContentDescription(s(R.string.add_asset)).performClick()
        waitFor(s(R.string.new_asset))
        text(R.string.plan_limit_title).assertDoesNotExist()
    }

    @Test
    fun browsesByFiltersAndSearchAndShowsTheTotalFor30Seconds() {
        // Four assets cover the filters: Ute is a Vehicle at Garage, Drill has no value, Old bike
        // is archived, and Camera is photographed.
        val ute = store.assets.create(AssetInput("Ute", category = "Vehicle", locationLabel = "Garage"))
        store.assets.create(AssetInput("Drill", category = "Tools", locationLabel = "Shed"))
        store.assets.setArchived(store.assets.create(AssetInput("Old bike", category = "Vehicle")).id, true)
        val camera = store.assets.create(AssetInput("Camera", category = "Photo"))
        // Ute is valued by hand at 1000; Camera gets an AI estimate of 400 to 500 AUD.
        store.valuations.recordManual(ute.id, 1000.0, null, null)
        store.valuations.record(
            camera.id,
            AssetScan(null, null, null, null, null, null, 400.0, 500.0, "AUD", null, ScanConfidence.HIGH, null, emptyList()),
        )
        restart("Ute")
        // The filters read the store off the main thread, so the list is waited for.
        fun shown(vararg names: String) = rule.waitUntil(5_000) {
            // Each of the four names must appear exactly once if listed and not at all otherwise,
            // so a duplicate row fails the wait as surely as a missing one.
            listOf("Ute", "Drill", "Old bike", "Camera").all { rule.onAllNodesWithText(it).fetchSemanticsNodes().size == if (it in names) 1 else 0 }
        }
        // Opens a dropdown chip by the label it shows now and picks an option; a chip then shows
        // its choice, which is why the reset taps the chip named Vehicle.
        fun choose(chip: String, option: String) {
            rule.onNodeWithText(chip).performClick()
            rule.onNodeWithText(option).performClick()
        }
        // By default archived assets are hidden, so Old bike is absent.
        shown("Ute", "Drill", "Camera")
        // The lowercase fragment still finds Drill, so the search ignores case.
        field(R.string.search_assets).performTextInput("dri")
        shown("Drill")
        field(R.string.search_assets).performTextClearance()
        choose(s(R.string.filter_all_categories), "Vehicle")
        shown("Ute")
        choose("Vehicle", s(R.string.filter_all_categories))
        // Choosing archived shows only archived assets, not archived ones alongside the rest.
        choose(s(R.string.filter_hide_archived), s(R.string.filter_archived))
        shown("Old bike")
        choose(s(R.string.filter_archived), s(R.string.filter_hide_archived))
        // Unvalued keeps only Drill; Old bike has no value either but stays hidden as archived.
        text(R.string.filter_unvalued).performClick()
        shown("Drill")
        text(R.string.filter_unvalued).performClick()
        // AI-valued keeps Camera alone, since Ute's value was entered by hand.
        text(R.string.filter_ai_valued).performClick()
        shown("Camera")
        text(R.string.filter_ai_valued).performClick()
        text(R.string.filter_location).performClick()
        // The location filter has its own search box; typing a fragment and tapping Garage narrows
        // the list to Ute.
        rule.onNode(hasSetTextAction() and hasText(s(R.string.location_search_or_add))).performTextInput("Gar")
        rule.onNodeWithText("Garage").performClick()
        shown("Ute")

        // The total of what is shown stays hidden until tapped, then for 30 seconds.
        rule.mainClock.autoAdvance = false
        // With the test clock stopped, the 30-second window is stepped exactly; the tap reveals
        // the total, which with only Ute listed is its 1000.
        text(R.string.value_current).performClick()
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("$1,000").assertExists()
        // At 32 seconds in all the total is hidden again.
        rule.mainClock.advanceTimeBy(31_000)
        rule.onNodeWithText("$1,000").assertDoesNotExist()
        rule.mainClock.autoAdvance = true
        // With the setting on, the total shows after the reload without any tap.
        store.settings.setShowsTotalValue(true)
        restart("$1,000")
    }

    @Test
    fun theDueTabListsTasksAndStaleMetersAndOpensOrLogs() {
        val ute = store.assets.create(AssetInput("Ute"))
        // Adds a task to the Ute that repeats every year; a meter id also gives it a 5000 interval
        // on that meter, while a task without one runs on the calendar alone.
        fun task(title: String, lastDone: String, meterId: String? = null) = store.servicing.saveTask(
            ute.id, null,
            TaskDraft(title, null, null, true, 1, CalendarUnit.YEAR, meterId, meterId?.let { 5000.0 }, lastDone, null, false, 0),
        )
        // Registration, last done in 2020 on a yearly cycle, is overdue; Tyres, done today, falls
        // among the upcoming tasks.
        task("Registration", "2020-01-01")
        task("Tyres", LocalDate.now().toString())
        // The odometer's only reading is a year old, and the test expects it under the stale-meter
        // heading.
        val meter = store.servicing.addMeter(ute.id, MeterUnit.KILOMETRES, "Odometer")
        store.servicing.logReading(meter.id, 1000.0, false, false, LocalDate.now().minusYears(1).toString())
        task("Oil", LocalDate.now().toString(), meter.id)
        // Recreated directly, since the Due tab rather than an asset name is what shows the reload
        // finished.
        rule.activityRule.scenario.recreate()
        waitFor(s(R.string.tab_due))
        text(R.string.tab_due).performClick()
        waitFor("Registration")
        // performScrollToNode fails when no item matches, so scrolling to each heading and the
        // meter proves all are in the lazy list, not just the visible part.
        listOf(s(R.string.due_overdue), s(R.string.due_upcoming), s(R.string.due_stale_heading), "Odometer").forEach {
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it, substring = true))
        }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Registration"))
        // Tapping a task opens its asset's detail; back then returns to the Due tab rather than
        // leaving the app.
        rule.onNodeWithText("Registration").performClick()
        waitFor(s(R.string.section_details))
        back()
        waitFor("Registration")
        // Taps the first log button on the Due tab, which opens the asset ready for logging a
        // service.
        rule.onAllNodesWithText(s(R.string.history_log))[0].performClick()
        waitFor(s(R.string.section_next_service))
        // Opened to log a service, the servicing section leads the page.
        val top = { id: Int -> text(id).fetchSemanticsNode().boundsInRoot.top }
        // Compares the tops of the two section titles in root coordinates, so a smaller top means
        // higher on the page.
        assertTrue(top(R.string.section_next_service) < top(R.string.section_details))
    }

    @Test
    fun editsArchivesRestoresAndDeletesAndBackStepsOutOneLevelAtATime() {
        val id = store.assets.create(AssetInput("Ute")).id
        restart("Ute")
        // Opens the detail from the list, then renames the asset in the editor and waits for the
        // new name.
        rule.onNodeWithText("Ute").performClick()
        waitFor(s(R.string.section_details))
        edit()
        field(R.string.field_name).performTextClearance()
        field(R.string.field_name).performTextInput("Work ute")
        text(R.string.save).performClick()
        gone(s(R.string.edit_asset))
        waitFor("Work ute")
        edit()
        // Back with the editor open closes only the editor and leaves the detail screen in place.
        back()
        text(R.string.edit_asset).assertDoesNotExist()
        waitFor(s(R.string.section_details))
        edit()
        // Archive sits at the foot of the editor, hence the scroll; the detail then shows the
        // archived badge and the store agrees.
        text(R.string.archive).performScrollTo().performClick()
        waitFor(s(R.string.archived_badge))
        assertTrue(store.assets.get(id)!!.isArchived)
        edit()
        text(R.string.unarchive).performScrollTo().performClick()
        gone(s(R.string.edit_asset))
        assertTrue(!store.assets.get(id)!!.isArchived)
        // From the detail, back reaches the asset list, known by its search field.
        back()
        waitFor(s(R.string.search_assets))
        rule.onNodeWithText("Work ute").performClick()
        edit()
        // Deleting asks for confirmation first; after it the empty state returns and the store
        // holds no asset, even counting archived ones.
        text(R.string.delete_asset).performScrollTo().performClick()
        text(R.string.delete).performClick()
        waitFor(s(R.string.no_assets_title))
        assertEquals(emptyList(), store.assets.list(includeArchived = true))
    }

    @Test
    fun aForeignPurchasePriceShowsConvertedOnceTheRatesRefresh() {
        // Serves exchange rates on a local port; the shared host is saved so the finally block can
        // restore it for later tests.
        val rates = ExchangeRateServer()
        val host = CurrencyConversion.host
        CurrencyConversion.host = "http://127.0.0.1:${rates.start()}"
        try {
            // The asset is created while USD is the local currency, so its purchase price is in
            // USD; switching to AUD afterwards makes that price foreign.
            store.settings.setCurrency(LocalCurrency.USD)
            store.assets.create(AssetInput("Ute", purchasePrice = 100.0))
            store.settings.setCurrency(LocalCurrency.AUD)
            restart("Ute")
            rule.onNodeWithText("Ute").performClick()
            // 100 USD at the stand-in's 1.67 / 1.04 AUD per USD.
            waitFor("≈ $161", substring = true)
            // The store now holds a USD to AUD rate, fetched after the detail opened.
            assertNotNull(store.rates.rate("USD", "AUD"))
        } finally {
            rates.stop()
            CurrencyConversion.host = host
        }
    }
}
