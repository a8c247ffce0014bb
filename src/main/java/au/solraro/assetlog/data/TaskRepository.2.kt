package au.solraro.assetlog.data

import au.solraro.assetlog.core.Timestamps
import au.solraro.assetlog.db.Service_records
import au.solraro.assetlog.db.Task_triggers
import au.solraro.assetlog.scheduling.CalendarTrigger
import au.solraro.assetlog.scheduling.CalendarUnit
import au.solraro.assetlog.scheduling.MeterRepeat
import au.solraro.assetlog.scheduling.MeterTrigger
import au.solraro.assetlog.scheduling.Trigger

/**
 * A row must carry the columns its type needs. A null one throws NullPointerException, an
 * unrecognised type or enum name throws, and the calendar interval is truncated to Int.
 */
fun Task_triggers.toTrigger(): Trigger = when (trigger_type) {
    "CALENDAR" -> CalendarTrigger(
        id, CalendarUnit.valueOf(calendar_unit!!), interval_value.toInt(),
        Timestamps.parseDate(anchor_date!!),
    )
    "METER" -> MeterTrigger(
        id, meter_id!!, interval_value, anchor_reading!!,
        MeterRepeat.valueOf(repeat_mode), first_due,
    )
    else -> error("Unknown trigger type $trigger_type")
}

fun Service_records.toModel() = ServiceRecord(
    id, asset_id, task_id, title, Timestamps.parseDate(completed_on),
    meter_reading_id, cost_minor, currency_code, performed_by, notes,
    Timestamps.parse(created_at), component_id,
)

/**
 * For example, interval 5000 and reading 12300 give floor(2.46) * 5000 = 10000.
 */
fun startAnchor(repeat: MeterRepeat, interval: Double, reading: Double): Double = when (repeat) {
    // Multiples: anchor at the multiple of the interval at or below the reading.
    MeterRepeat.ON_MULTIPLES -> Math.floor(reading / interval) * interval
    // Otherwise anchor at the reading itself.
    else -> reading
}
