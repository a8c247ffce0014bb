package au.solraro.assetlog.data

import au.solraro.assetlog.core.Timestamps
import au.solraro.assetlog.photo.OdometerText
import au.solraro.assetlog.scheduling.CalendarTrigger
import au.solraro.assetlog.scheduling.DueStatus
import au.solraro.assetlog.scheduling.MeterRepeat
import au.solraro.assetlog.scheduling.MeterTrigger
import au.solraro.assetlog.scheduling.Reading
import au.solraro.assetlog.scheduling.ReadingCheck
import au.solraro.assetlog.scheduling.TaskEvaluation
import au.solraro.assetlog.scheduling.TriggerEvaluation
import kotlin.math.roundToLong
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalTime
import kotlinx.datetime.atTime
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Maintenance tasks, reminders and meter estimates over the store's due engine. One task row can
 * carry both a calendar interval and a usage interval.
 */
class Servicing internal constructor(private val store: AssetlogStore) {

    private val engine get() = store.due.engine

    // ---- the main list and the reminders screen ----

    /** Active tasks for one asset, ordered by status and then due date. */
    fun tasks(assetId: String): List<TaskRow> {
        // An unknown asset gives an empty list rather than an error.
        val asset = store.assets[assetId] ?: return emptyList()
        val names = store.components.namesForAsset(assetId)
        return store.tasks.tasksForAsset(assetId)
            .filter { it.status == TaskStatus.ACTIVE }
            .map { task -> row(asset, task, evaluate(task), names) }
            .sortedWith(ROW_ORDER)
    }

    /** Task rows for every item the due engine reports. */
    fun dueTasks(): List<TaskRow> {
        // Component names are fetched once per asset, however many due items that asset has.
        val names = mutableMapOf<String, Map<String, String>>()
        return store.due.dueItems().map { item ->
            val componentNames = names.getOrPut(item.asset.id) {
                store.components.namesForAsset(item.asset.id)
            }
            row(item.asset, item.task, item.evaluation, componentNames)
        }
    }

    /** Meters the due engine reports as not read for too long. */
    fun staleMeters(): List<StaleMeter> = store.due.staleMeters()

    // ---- adding and editing ----

    /** Everything needed to pre-fill the task editor, read back from a saved task. The due
     *  reading is returned net of the meter's replacement offset, the same way the user typed
     *  it, so nothing shifts when a meter has been replaced.
     */
    fun draft(taskId: String): TaskDraft {
        // Throws IllegalArgumentException when the task does not exist.
        val task = requireNotNull(store.tasks.get(taskId)) { "Task $taskId not found" }
        // Only the first calendar and first meter trigger are read back into the editor.
        val calendar = task.triggers.filterIsInstance<CalendarTrigger>().firstOrNull()
        val meter = task.triggers.filterIsInstance<MeterTrigger>().firstOrNull()
        // The first due reading is stored with the replacement offset added. The current offset is
        // subtracted here, so it matches what the user typed.
        return TaskDraft(
            title = task.title,
            details = task.description,
            componentId = task.componentId,
            isRecurring = task.isRecurring,
            everyCount = calendar?.interval,
            everyUnit = calendar?.unit,
            meterId = meter?.meterId,
            meterInterval = meter?.interval,
            lastDoneOnIso = calendar?.anchorDate?.let(Timestamps::formatDate),
            lastDoneReading = meter?.anchorReading,
            reminderEnabled = task.reminderEnabled,
            reminderLeadDays = task.reminderLeadDays,
            meterRepeat = meter?.repeat,
            firstDueReading = meter?.let { m -> m.firstDue?.let { it - offsetOf(m.meterId) } },
        )
    }

    /** Create or edit a task. Throws with a message the UI can show. */
    fun saveTask(assetId: String, taskId: String?, draft: TaskDraft): MaintenanceTask {
        // A meter the asset does not have yet is created with the task.
        val newUnit = draft.newMeterUnit
        // The asset-level checks run before the meter is added, so these errors leave no new meter
        // behind.
        if (newUnit != null) {
            require(draft.title.isNotBlank()) { "Title is required" }
            val interval = requireNotNull(draft.meterInterval) {
                "Enter the hours or distance between services"
            }
            require(interval > 0) { "The hours or distance must be more than 0" }
            val firstReading = draft.currentReading
            require(firstReading == null || firstReading >= 0) { "Enter a reading of 0 or more." }
            val count = draft.everyCount
            require(count == null || count > 0) { "How often must be more than 0" }
            // Compared by type, and only the app's distance unit is offered. So miles are refused
            // while the app is set to kilometres, even on an asset with no distance meter.
            require(newUnit in addableMeterUnits(assetId)) {
                "This asset already has a meter for that. Choose it instead."
            }
            // The meter, its reading and the task commit together, so a task the later checks
            // refuse leaves no new meter behind either.
            return store.writer.write {
                val meter = store.meters.addMeter(assetId, newUnit, null, false)
                firstReading?.let { store.meters.logReading(meter.id, it) }
                // Recurses once. newMeterUnit is cleared so this branch is not re-entered, and
                // currentReading is cleared because it was just logged.
                saveTask(
                    assetId,
                    taskId,
                    draft.copy(meterId = meter.id, newMeterUnit = null, currentReading = null),
                )
            }
        }

        val triggers = buildList {
            // Setting either field means a calendar interval is wanted. A half-filled pair is an
            // error, not silently dropped.
            if (draft.everyCount != null || draft.everyUnit != null) {
                val count = requireNotNull(draft.everyCount) { "Enter how often, like 12" }
                val unit = requireNotNull(draft.everyUnit) { "Choose days, weeks, months or years" }
                require(count > 0) { "How often must be more than 0" }
                add(
                    TriggerInput.Calendar(
                        unit,
                        count,
                        draft.lastDoneOnIso?.let(Timestamps::parseDate),
                    ),
                )
            }
            // As with the calendar pair, either meter field requires both.
            if (draft.meterId != null || draft.meterInterval != null) {
                val meterId = requireNotNull(draft.meterId) { "Choose a meter" }
                val interval = requireNotNull(draft.meterInterval) { "Enter the hours or distance between services" }
                require(interval > 0) { "The hours or distance must be more than 0" }
                // Checked on the value as typed, before the replacement offset is added.
                require(draft.firstDueReading == null || draft.firstDueReading > 0) {
                    "The first due reading must be more than 0"
                }
                add(
                    meterInput(
                        taskId = taskId,
                        meterId = meterId,
                        interval = interval,
                        lastDoneReading = draft.lastDoneReading,
                        repeat = draft.meterRepeat,
                        firstDueReading = draft.firstDueReading,
                    ),
                )
            }
        }
        // A task needs at least one trigger: calendar, meter, or both.
        require(triggers.isNotEmpty()) { "Set how often: a time, a meter reading, or both" }

        val input = TaskInput(
            title = draft.title,
            triggers = triggers,
            description = draft.details,
            isRecurring = draft.isRecurring,
            reminderEnabled = draft.reminderEnabled,
            reminderLeadDays = draft.reminderLeadDays,
            componentId = draft.componentId,
        )
        // A null id creates a task; otherwise the existing task is updated.
        return if (taskId == null) store.tasks.create(assetId, input) else store.tasks.update(taskId, input)
    }

    fun deleteTask(taskId: String) = store.tasks.delete(taskId)

    // ---- completing ----

    /**
     * Complete a task. The same [meterValue] is applied to every meter the task watches.
     */
    fun completeTask(
        taskId: String,
        completedOnIso: String,
        meterValue: Double?,
        confirmed: Boolean,
        cost: Double?,
        performedBy: String?,
        notes: String?,
        pages: List<PageScan> = emptyList(),
    ): ServiceOutcome {
        val task = requireNotNull(store.tasks.get(taskId)) { "Task $taskId not found" }
        // distinct() gives one reading per meter even if two triggers watch the same one.
        val watchedMeters = task.triggers.filterIsInstance<MeterTrigger>().map { it.meterId }.distinct()
        // With no value, no meter gets a reading.
        val readings = if (meterValue == null) emptyMap() else watchedMeters.associateWith { meterValue }

        return when (
            val result = store.tasks.complete(
                taskId = taskId,
                completedOn = Timestamps.parseDate(completedOnIso),
                meterValues = readings,
                confirmReadings = confirmed,
                cost = cost?.let(::costInput),
                performedBy = performedBy,
                notes = notes,
                pages = pages,
            )
        ) {
            is CompleteResult.Completed -> ServiceOutcome(OutcomeKind.DONE, null)
            is CompleteResult.MissingReading ->
                ServiceOutcome(OutcomeKind.FAILED, "Enter the meter reading when this was done.")
            is CompleteResult.ReadingRejected -> outcome(result.result)
        }
    }

    /** Log work that is not tied to a scheduled task. */
    fun logService(
        assetId: String,
        title: String,
        completedOnIso: String,
        componentId: String?,
        cost: Double?,
        performedBy: String?,
        notes: String?,
        pages: List<PageScan> = emptyList(),
    ): ServiceRecord =
        store.tasks.addAdHocRecord(
            assetId,
            title,
            Timestamps.parseDate(completedOnIso),
            null,
            cost?.let(::costInput),
            performedBy,
            notes,
            componentId,
            pages,
        )

    // ---- history ----

    fun history(assetId: String): List<HistoryRow> {
        val names = store.components.namesForAsset(assetId)
        // Page counts for every record of the asset at once.
        val pageCounts = store.recordPages.countsForAsset(assetId)
        // Records with no pages get a count of 0.
        return store.tasks.records(assetId)
            .map { record ->
            HistoryRow(
                record = record,
                componentName = record.componentId?.let { names[it] },
                readingText = record.meterReadingId?.let(store.meters::readingText),
                costText = record.costMinor?.let { ServiceText.money(it, record.currencyCode) },
                pageCount = pageCounts[record.id] ?: 0,
            )
        }
    }

    fun removeRecord(recordId: String) = store.tasks.removeRecord(recordId)

    // ---- meters ----

    fun meters(assetId: String): List<MeterRow> =
        store.meters.meters(assetId).map { meter ->
            val latest = store.meters.latestReading(meter.id)
            MeterRow(
                meter = meter,
                latestValue = latest?.value,
                latestOnIso = latest?.recordedAt?.toLocalDateTime(store.timeZone)?.date?.let(Timestamps::formatDate),
                unitText = meter.unit.code,
            )
        }

    fun addMeter(assetId: String, unit: MeterUnit, label: String?): Meter =
        store.meters.addMeter(assetId, unit, label, false)

    fun removeMeter(meterId: String) = store.meters.remove(meterId)

    /** Service tasks that exist only to watch [meterId]. Empty when the meter is unknown. */
    fun tasksRemovedWith(meterId: String): List<String> {
        // An unknown meter gives an empty list.
        val meter = store.meters.get(meterId) ?: return emptyList()
        // A task that also has a calendar trigger, or watches another meter, is not listed. Tasks
        // with no triggers are excluded because all() is true on an empty list.
        return store.tasks.tasksForAsset(meter.assetId)
            .filter { task ->
                task.triggers.isNotEmpty() &&
                    task.triggers.all { it is MeterTrigger && it.meterId == meterId }
            }
            .map { it.title }
    }

    /**
     * The unit a distance meter is kept in: kilometres or miles, one setting for the whole app.
     * Kilometres until one is set.
     */
    fun distanceUnit(): MeterUnit {
        // A missing or unrecognised stored code falls back to kilometres.
        val stored = store.database.metaQueries.getMeta(META_DISTANCE_UNIT).executeAsOneOrNull()
        return MeterUnit.entries.firstOrNull { it.code == stored } ?: MeterUnit.KILOMETRES
    }

    fun setDistanceUnit(unit: MeterUnit) {
        // Only distance units are accepted. The hours unit is rejected here.
        require(unit.type == MeterType.DISTANCE) { "Choose kilometres or miles" }
        store.database.metaQueries.putMeta(META_DISTANCE_UNIT, unit.code)
    }

    /** The meter types worth offering for an asset: the ones it does not already have. The
     *  distance meter uses the app's distance unit, so kilometres and miles are the same choice.
     */
    fun addableMeterUnits(assetId: String): List<MeterUnit> {
        val present = store.meters.meters(assetId).map { it.type }.toSet()
        // Filters by meter type, not unit. An asset with a miles meter is not offered kilometres.
        return listOf(MeterUnit.HOURS, distanceUnit()).filter { it.type !in present }
    }

    /** Change a meter's unit. */
    fun setMeterUnit(meterId: String, unit: MeterUnit) = store.meters.setUnit(meterId, unit)

    fun logReading(
        meterId: String,
        value: Double,
        isReplacement: Boolean,
        confirmed: Boolean,
        recordedOnIso: String? = null,
    ): ServiceOutcome {
        // Now when no date or today's date is given, otherwise noon of that day.
        val onDay = recordedOnIso?.let(Timestamps::parseDate)
        // A reading cannot be dated after today in the store's time zone.
        require(onDay == null || onDay <= store.today()) { "The reading date can't be in the future" }
        // A past day is stored at noon in the store's time zone; today, or no date, uses the
        // current instant.
        val at = if (onDay == null || onDay == store.today()) {
            store.now()
        } else {
            onDay.atTime(LocalTime(12, 0))
                .toInstant(store.timeZone)
        }
        return outcome(
            store.meters.logReading(
                meterId = meterId,
                value = value,
                recordedAt = at,
                isReplacement = isReplacement,
                confirmed = confirmed,
                note = null,
                source = ReadingSource.MANUAL,
            ),
        )
    }

    /** The asset's distance meter row, the one a photo reading is matched against. */
    fun odometer(assetId: String): MeterRow? =
        meters(assetId).firstOrNull { it.meter.type == MeterType.DISTANCE }

    /** Odometer candidates found in a photo's lines, given the meter's latest reading. */
    fun photoReadings(meterId: String, lines: List<String>): List<Double> =
        OdometerText.candidates(
            lines = lines,
            previous = store.meters.latestReading(meterId)?.value,
        )

    /** Log a reading taken from a photo. */
    fun logPhotoReading(meterId: String, value: Double, confirmed: Boolean): ServiceOutcome =
        when (val result = store.meters.logReading(
            meterId = meterId,
            value = value,
            recordedAt = store.now(),
            isReplacement = false,
            confirmed = confirmed,
            note = PHOTO_NOTE,
            source = ReadingSource.MANUAL,
        )) {
            // A lower reading from a photo points the user to the asset's Meters for a
            // replaced meter.
            is LogReadingResult.Rejected
                // A photo reading is never logged as a replacement, so a lower value is sent to
                // the Meters screen rather than the "New meter" hint in [outcome].
                if result.reason == ReadingCheck.Reason.LOWER_THAN_PREVIOUS ->
                ServiceOutcome(
                    OutcomeKind.FAILED,
                    "That's lower than the last reading (" +
                        "${result.conflicting?.value?.let(ServiceText::number) ?: "?"}). " +
                        "Check the number. If the meter was replaced, log it from the asset's Meters.",
                )
            else -> outcome(result)
        }

    /** Every reading on a meter, newest first, formatted for display. */
    fun readingHistory(meterId: String): List<ReadingRow> {
        // An unknown meter gives an empty list.
        val unit = store.meters.get(meterId)?.unit?.code ?: return emptyList()
        return store.meters.readings(meterId)
            .sortedByDescending { it.recordedAt }
            .map { reading ->
                ReadingRow(
                    reading.id,
                    ServiceText.amount(reading.value, unit),
                    Timestamps.formatDate(reading.recordedAt.toLocalDateTime(store.timeZone).date),
                    when {
                        // A replacement label wins over the service source and any stored note.
                        reading.isReplacement -> "Meter replaced"
                        reading.source == ReadingSource.SERVICE -> "Logged with a service"
                        else -> reading.note
                    },
                    reading.value,
                )
            }
    }

    /**
     * Correct a reading: its value and the day it was taken.
     */
    fun editReading(readingId: String, value: Double, recordedOnIso: String, confirmed: Boolean): ServiceOutcome {
        val current = requireNotNull(store.meters.reading(readingId)) { "Reading $readingId not found" }
        val onDay = Timestamps.parseDate(recordedOnIso)
        // Same rule as [logReading]: no future dates.
        require(onDay <= store.today()) { "The reading date can't be in the future" }

        // Keep the time it was taken when the date is unchanged; today means now, any other
        // day lands at noon.
        val today = store.today()
        // The unchanged-date case is checked first, so re-saving a reading taken today keeps its
        // original time instead of moving to now.
        val at = when (onDay) {
            current.recordedAt.toLocalDateTime(store.timeZone).date -> current.recordedAt
            today -> store.now()
            else -> onDay.atTime(LocalTime(12, 0)).toInstant(store.timeZone)
        }
        return outcome(store.meters.updateReading(readingId, value, at, confirmed))
    }

    fun removeReading(readingId: String) = store.meters.removeReading(readingId)

    // ---- parts ----

    fun components(assetId: String): List<ComponentRow> {
        // Uses only active tasks in ROW_ORDER, so the first task per component is its most
        // pressing one.
        val taskRows = tasks(assetId)
        return store.components.components(assetId).map { component ->
            val onThis = taskRows.filter { it.task.componentId == component.id }
            ComponentRow(component, onThis.size, onThis.firstOrNull())
        }
    }

    fun saveComponent(
        assetId: String,
        componentId: String?,
        name: String,
        partNumber: String?,
        installedOnIso: String?,
        notes: String?,
    ): Component {
        val input = ComponentInput(
            name = name,
            partNumber = partNumber,
            installedOn = installedOnIso?.let(Timestamps::parseDate),
            notes = notes,
        )
        return if (componentId == null) store.components.add(assetId, input)
        else store.components.update(componentId, input)
    }

    fun removeComponent(componentId: String) = store.components.remove(componentId)

    // ---- usage estimates ----

    /**
     * Translate a usage interval into a due reading and, from the pace of the meter's readings,
     * a rough date for the editor. Null when the interval or the first due reading is not above
     * 0, or when the meter is unknown.
     */
    fun meterEstimate(
        taskId: String?,
        meterId: String,
        interval: Double,
        fromReading: Double?,
        meterRepeat: MeterRepeat?,
        firstDueReading: Double?,
        reminderLeadDays: Int?,
    ): MeterEstimate? {
        // Null inputs mirror the checks [saveTask] applies, so the editor shows no estimate for
        // values it would refuse.
        if (interval <= 0) return null
        // A first due reading of 0 or less is not accepted.
        if (firstDueReading != null && firstDueReading <= 0) return null
        val unit = store.meters.get(meterId)?.unit?.code ?: return null
        val readings = store.meters.readings(meterId)
        val newest = readings.maxByOrNull { it.recordedAt }
        val trigger = meterInput(taskId, meterId, interval, fromReading, meterRepeat, firstDueReading)

        // Anchor precedence: a typed last-done reading, then the first due reading minus one
        // interval, then a start derived from the newest reading. For example, a first due of 1200
        // with an interval of 500 gives an anchor of 700, so 700 + 500 lands back on 1200. With no
        // readings at all, only the interval can be described.
        val anchor = trigger.anchorReading
            ?: trigger.firstDue?.minus(interval)
            ?: newest
                ?.let { startAnchor(trigger.repeat, interval, it.lifetimeValue) }
            ?: return MeterEstimate(
                dueText = "Due ${ServiceText.amount(interval, unit)} after the first reading",
                whenText = "No date estimate until it has readings at least a week apart.",
                reminderText = if (reminderLeadDays != null)
                    "No reminder date yet; it reminds you once a reading reaches it."
                else null,
            )

        val dueAt = anchor + interval
        // dueAt is a lifetime value; subtracting the newest reading's offset shows it as the meter
        // displays it. For example, a lifetime due of 5550 on a meter with offset 5000 shows as
        // 550.
        val dueText = ServiceText.amount(dueAt - (newest?.offset ?: 0.0), unit)
        // The trigger is built only for this estimate and is never saved. Readings are passed as
        // lifetime values so a meter replacement does not look like a drop.
        val result = engine.evaluate(
            trigger = MeterTrigger("estimate", meterId, interval, anchorReading = anchor),
            readings = readings.map { Reading(it.lifetimeValue, it.recordedAt) },
            now = store.now(),
            timeZone = store.timeZone,
        )

        val today = store.today()
        return when {
            // Overdue is checked first, so a passed reading reports due now even if a projection
            // exists.
            result.status == DueStatus.OVERDUE -> MeterEstimate(
                dueText = "Due at $dueText",
                whenText = "The latest reading has already passed it, so it's due now.",
                reminderText = if (reminderLeadDays != null) "Reminds you today." else null,
            )

            // A date is given only when the engine returned both a projected date and a daily
            // rate.
            result.projectedDate != null && result.usagePerDay != null -> {
                val date = checkNotNull(result.projectedDate)
                MeterEstimate(
                    dueText = "Due at $dueText",
                    whenText = "About ${ServiceText.date(date)}, at about " +
                        "${ServiceText.amount(checkNotNull(result.usagePerDay), unit)} a day.",
                    reminderText = reminderLeadDays?.let {
                        // Clamped to today, as in [reminders], when the lead time reaches back
                        // before today.
                        val reminder = maxOf(today, date.minus(it, DateTimeUnit.DAY))
                        "Reminder about ${ServiceText.date(reminder)}."
                    },
                )
            }

            else -> MeterEstimate(
                dueText = "Due at $dueText",
                whenText = "No date estimate yet. Log readings at least a week apart.",
                reminderText = reminderLeadDays?.let {
                    "No reminder date yet; it reminds you once a reading reaches $dueText."
                },
            )
        }
    }

    /** Planned reminders for due tasks that have reminders turned on. */
    fun reminders(): List<PlannedReminder> {
        val today = store.today()
        return dueTasks()
            .filter { it.task.reminderEnabled && it.dueOnIso != null }
            .map { row ->
                val due = Timestamps.parseDate(row.dueOnIso!!)
                // Never schedules in the past. A task due in 3 days with a 7-day lead is notified
                // today.
                val at = maxOf(today, due.minus(row.task.reminderLeadDays, DateTimeUnit.DAY))
                val trouble = row.componentName
                    ?.let { "${row.task.title} ($it)" } ?: row.task.title
                // at is never before today, so an already-passed due date gives a negative count.
                // For example, due two days ago gives -2 and reads as overdue.
                val daysLate = at.daysUntil(due)
                val text = if (daysLate < 0) {
                    "${row.asset.name}: $trouble is overdue."
                } else {
                    "${row.asset.name}: $trouble is due ${ServiceText.days(daysLate)}."
                }
                PlannedReminder(
                    taskId = row.task.id,
                    dueOnIso = row.dueOnIso!!,
                    fireOnIso = Timestamps.formatDate(at),
                    title = "Service due",
                    body = text,
                )
            }
    }

    /**
     * Same offset source as [meterInput], so [draft] undoes exactly what was added.
     */
    private fun offsetOf(meterId: String): Double = store.meters.latestReading(meterId)?.offset ?: 0.0

    /** The meter trigger input for a task. A first due reading gets the meter's replacement
     * offset added. The last done reading anchors the schedule only while that first due
     * reading is unset or unchanged from the saved task's. Without a [repeat] mode the schedule
     * runs on multiples.
     */
    private fun meterInput(
        taskId: String?,
        meterId: String,
        interval: Double,
        lastDoneReading: Double?,
        repeat: MeterRepeat?,
        firstDueReading: Double?,
    ): TriggerInput.Meter {
        // No readings yet means an offset of 0.
        val offset = store.meters.latestReading(meterId)?.offset ?: 0.0
        // The draft's first due reading is as shown on the meter; adding the latest offset stores
        // it as a lifetime value. [draft] subtracts the same offset to read it back. For example,
        // a typed 1200 with offset 800 is stored as 2000 and shows again as 1200.
        val firstDue = firstDueReading?.let { it + offset }
        val existing = taskId?.let(store.tasks::get)?.triggers
            ?.filterIsInstance<MeterTrigger>()
            ?.firstOrNull { it.meterId == meterId }
        // When the first due reading was changed from the saved one, the last-done reading is
        // dropped so the new first due sets the schedule. Equal or unset keeps the anchor.
        val untouched = firstDue == null || firstDue == existing?.firstDue
        return TriggerInput.Meter(
            meterId = meterId,
            interval = interval,
            anchorReading = if (untouched) lastDoneReading else null,
            repeat = repeat ?: MeterRepeat.ON_MULTIPLES,
            firstDue = firstDue,
        )
    }

    private fun evaluate(task: MaintenanceTask): TaskEvaluation {
        // One reading list per watched meter, in lifetime values.
        val readingsByMeter = task.triggers.filterIsInstance<MeterTrigger>().associate { trigger ->
            trigger.meterId to store.meters.readings(trigger.meterId)
                .map { Reading(it.lifetimeValue, it.recordedAt) }
        }
        return engine.evaluateTask(task.triggers, readingsByMeter, store.now(), store.timeZone)
    }

    private fun row(
        asset: Asset,
        task: MaintenanceTask,
        evaluation: TaskEvaluation,
        names: Map<String, String>,
    ): TaskRow {
        // A meter id without a unit renders with an empty unit.
        val units = store.meters.meters(asset.id).associate { it.id to it.unit.code }
        val today = store.today()
        // Earliest date any trigger gives. An overdue task with no dated trigger, such as one on
        // meter readings alone, is dated today; otherwise null.
        val dueOn = evaluation.triggers.mapNotNull(TriggerEvaluation::effectiveDate).minOrNull()
            ?: evaluation.takeIf { it.status == DueStatus.OVERDUE }?.let { today }
        return TaskRow(
            task,
            asset,
            task.componentId?.let { names[it] },
            evaluation.status,
            ServiceText.due(evaluation.driver, today) { units[it] ?: "" },
            ServiceText.schedule(task) { units[it] ?: "" },
            task.triggers.filterIsInstance<MeterTrigger>().firstOrNull()?.meterId,
            dueOn?.let(Timestamps::formatDate),
        )
    }

    private fun outcome(result: LogReadingResult): ServiceOutcome = when (result) {
        is LogReadingResult.Logged -> ServiceOutcome(OutcomeKind.DONE, null)
        is LogReadingResult.NeedsConfirmation ->
            ServiceOutcome(
                OutcomeKind.NEEDS_CONFIRMATION,
                "That's ${ServiceText.number(result.increase)} more than the last reading, " +
                    "much more than usual. Save it anyway?",
            )
        is LogReadingResult.Rejected -> ServiceOutcome(
            OutcomeKind.FAILED,
            when (result.reason) {
                ReadingCheck.Reason.NEGATIVE_VALUE -> "Enter a reading of 0 or more."
                ReadingCheck.Reason.LOWER_THAN_PREVIOUS ->
                    "That's lower than the last reading " +
                        "(${result.conflicting?.value?.let(ServiceText::number) ?: "?"}). " +
                        "If the meter was replaced or reset, tick \"New meter\"."
                ReadingCheck.Reason.HIGHER_THAN_NEXT -> "That's higher than a later reading."
                ReadingCheck.Reason.REPLACEMENT_NOT_LATEST -> "A meter replacement must be the newest reading."
            },
        )
    }

    /** Convert a dollar amount to the minor-unit money the records hold. */
    private fun costInput(dollars: Double): CostInput {
        // Also rejects NaN and infinities, which isFinite excludes.
        require(dollars >= 0 && dollars.isFinite()) { "Cost can't be negative" }
        // Rounded, not truncated: 19.99 * 100 is 1998.9999999999998 in floating point and becomes
        // 1999.
        return CostInput(
            minorUnits = (dollars * 100).roundToLong(),
            currencyCode = store.settings.currency().code,
        )
    }

    private companion object {
        /**
         * This key is persisted in the meta table. Renaming it loses the saved distance unit.
         */
        const val META_DISTANCE_UNIT = "distance_unit"

        /** Note stored on a reading logged from a photo. */
        const val PHOTO_NOTE = "Read from a photo"

        /**
         * Status declaration order first, then dueOnIso compared as text. Rows without a due date
         * sort last within their status.
         */
        val ROW_ORDER = compareBy<TaskRow> { it.status.ordinal }.thenBy(nullsLast()) { it.dueOnIso }
    }
}
