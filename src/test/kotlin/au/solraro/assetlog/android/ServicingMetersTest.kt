/*
 * Tests the servicing page's meters, readings and components through the shared ServicingUi
 * driver, seeding assets, meters, tasks and readings straight into the store. Each test opens an
 * asset's servicing page, drives dialogs by their resource text, and checks both what the page
 * shows and what the store holds. Together they cover unit changes, removing a meter along with
 * its tasks, refusing a reading lower than the last one, correcting readings through the history,
 * and a component keeping its part number when renamed.
 */
package au.solraro.assetlog.android

import au.solraro.assetlog.data.AssetInput
import au.solraro.assetlog.data.MeterUnit
import au.solraro.assetlog.data.TaskDraft
import kotlin.test.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Meters and their readings, and components, on the servicing page. */
@RunWith(RobolectricTestRunner::class)
class ServicingMetersTest : ServicingUi() {

    @Test fun changesAMetersUnitRemovesItNamingItsTasksAndAddsAnother() {
        val ute = store.assets.create(AssetInput("Ute"))
        // A task is tied to this odometer with an interval of 10,000, so removing the meter later
        // has a task to name.
        val odometer = store.servicing.addMeter(ute.id, MeterUnit.KILOMETRES, null)
        store.servicing.saveTask(
            ute.id, null, TaskDraft("Rotate tyres", null, null, true, null, null, odometer.id, 10_000.0, null, null, false, 1),
        )
        servicing(ute)
        // Switching to miles updates the stored unit, and the label changes to "Odometer (mi)".
        click(s(R.string.meter_use_unit, s(R.string.meter_unit_mi)))
        waitFor("Odometer (mi)")
        assertEquals(MeterUnit.MILES, store.servicing.meters(ute.id).single().meter.unit)

        click(s(R.string.meter_remove))
        waitFor(s(R.string.meter_remove_tasks, "Rotate tyres"), substring = true)
        click(s(R.string.remove))
        waitFor(s(R.string.meters_empty))
        // Removing the meter also removes the task tied to it, so the schedule becomes empty.
        waitFor(s(R.string.schedule_empty))

        click(s(R.string.meter_add))
        type(s(R.string.meter_label), "Engine")
        save()
        waitFor("Engine")
        // A meter added without choosing a unit is stored in hours.
        assertEquals(MeterUnit.HOURS, store.servicing.meters(ute.id).single().meter.unit)
    }

    @Test fun logsRefusesAndCorrectsReadingsThroughTheMetersHistory() {
        val ute = store.assets.create(AssetInput("Ute"))
        val odometer = store.servicing.addMeter(ute.id, MeterUnit.KILOMETRES, null)
        store.servicing.logReading(odometer.id, 1_000.0, isReplacement = false, confirmed = true)
        servicing(ute)
        click(s(R.string.meter_log))
        type(s(R.string.reading_value), "1500")
        save()
        // A reading of 1,500 above the seeded 1,000 is accepted and shown with grouping and its
        // unit.
        waitFor("1,500 km on", substring = true)

        click(s(R.string.meter_log))
        type(s(R.string.reading_value), "1200")
        // Uses click rather than save(), since the dialog stays open when a reading is refused.
        click(s(R.string.save))
        // 1,200 is below the last reading of 1,500, so it is refused and the hint points to the
        // New meter box.
        waitFor("lower than the last reading", substring = true)
        waitFor("New meter") // the box that the hint says to tick
        click(s(R.string.cancel))

        click(s(R.string.meter_history))
        click("1,500 km")
        type(s(R.string.reading_value), "1600")
        click(s(R.string.save))
        click("1,600 km")
        click(s(R.string.delete))
        waitFor(s(R.string.reading_delete_confirm))
        // After 1,500 is corrected to 1,600 and that reading is deleted, only the seeded 1,000
        // remains in history.
        click(s(R.string.delete))
        waitFor("1,000 km")
        rule.waitUntil(5_000) { store.servicing.readingHistory(odometer.id).map { it.value } == listOf(1_000.0) }
    }

    @Test fun addsEditsAndRemovesAComponent() {
        val ute = store.assets.create(AssetInput("Ute"))
        servicing(ute)
        click(s(R.string.component_add))
        type(s(R.string.component_name), "Timing belt")
        type(s(R.string.component_part), "TB-42")
        save()
        waitFor("TB-42")

        click("Timing belt")
        type(s(R.string.component_name), "Cam belt")
        save()
        waitFor("Cam belt")
        // Renaming the component leaves its part number unchanged.
        assertEquals("TB-42", store.servicing.components(ute.id).single().component.partNumber)

        click("Cam belt")
        click(s(R.string.component_remove))
        click(s(R.string.remove))
        waitFor(s(R.string.components_empty))
    }
}
