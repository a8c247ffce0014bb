package au.solraro.assetlog.data

import au.solraro.assetlog.scheduling.CalendarUnit
import au.solraro.assetlog.scheduling.MeterRepeat

/**
 * Task form values before saving: a calendar repeat uses [everyCount] and [everyUnit], a
 * reading-based repeat uses the meter fields below, and [lastDoneOnIso] stays unparsed text.
 */
data class TaskDraft(
    val title: String,
    val details: String?,
    val componentId: String?,
    val isRecurring: Boolean,
    val everyCount: Int?,
    val everyUnit: CalendarUnit?,
    // Reading-based rule, or null when no meter is picked. [newMeterUnit] =
    // create a first meter of that unit for the asset.
    // [currentReading] = the reading at which it was last done.
    // [meterRepeat]/[firstDueReading] = how this meter-based task repeats.
    val meterId: String?,
    val meterInterval: Double?,
    val lastDoneOnIso: String?,
    val lastDoneReading: Double?,
    val reminderEnabled: Boolean,
    val reminderLeadDays: Int,
    val newMeterUnit: MeterUnit? = null,
    val currentReading: Double? = null,
    val meterRepeat: MeterRepeat? = null,
    val firstDueReading: Double? = null,
)
