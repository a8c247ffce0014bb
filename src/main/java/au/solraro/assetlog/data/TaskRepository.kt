package au.solraro.assetlog.data

import au.solraro.assetlog.core.Ids
import au.solraro.assetlog.core.Timestamps
import au.solraro.assetlog.db.Maintenance_tasks
import au.solraro.assetlog.scheduling.CalendarTrigger
import au.solraro.assetlog.scheduling.MeterRepeat
import au.solraro.assetlog.scheduling.MeterTrigger
import au.solraro.assetlog.scheduling.ReadingCheck
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import au.solraro.assetlog.db.Service_records
import au.solraro.assetlog.db.Task_triggers
import au.solraro.assetlog.scheduling.CalendarUnit
import au.solraro.assetlog.scheduling.Trigger

/**
 * CRUD for tasks and their triggers, and for the task-completion workflow — which writes
 * the service record, optionally meter readings, and re-anchors the recurring triggers
 * or closes a one-off, all in one transaction.
 */
class TaskRepository internal constructor(private val store: AssetlogStore) {

    private val q = store.database.tasksQueries
    private val records = store.database.recordsQueries

    fun create(assetId: String, input: TaskInput): MaintenanceTask {
        require(store.assets.get(assetId) != null) { "Asset $assetId not found" }
        val title = validate(assetId, input)
        val id = Ids.newId()
        val now = store.nowText()
        store.writer.write {
            // The change entry is written first because its returned hlc is stored on the row.
            val hlc = change(
                TASKS,
                id,
                ChangeOp.INSERT,
                fields(input, title) + mapOf(
                    "asset_id" to assetId,
                    "status" to "ACTIVE",
                    "created_at" to now,
                    "updated_at" to now,
                ),
            )
            q.insertTask(
                id,
                assetId,
                title,
                input.description.clean(),
                input.isRecurring.toLong(),
                input.reminderEnabled.toLong(),
                input.reminderLeadDays.toLong(),
                now,
                now,
                hlc,
                input.componentId,
            )
            for (trigger in input.triggers) insertTrigger(id, trigger, now)
        }
        // The task is re-read so the returned model carries the stored triggers.
        return requireNotNull(get(id))
    }

    /** Replaces the task's attributes and schedule, keeping its id, history and status. */
    fun update(taskId: String, input: TaskInput): MaintenanceTask {
        val task = requireNotNull(get(taskId)) { "Task $taskId not found" }
        val title = validate(task.assetId, input)
        val now = store.nowText()
        store.writer.write {
            val hlc = change(
                TASKS,
                taskId,
                ChangeOp.UPDATE,
                fields(input, title) + ("updated_at" to now),
            )
            q.updateTask(
                title,
                input.description.clean(),
                input.isRecurring.toLong(),
                input.reminderEnabled.toLong(),
                input.reminderLeadDays.toLong(),
                input.componentId,
                now,
                hlc,
                taskId,
            )
            // Schedules are edited whole.
            tombstoneTriggers(taskId, now)
            // Fresh trigger ids every time. The old rows are tombstoned rather than updated, so
            // trigger ids change on each update.
            for (trigger in input.triggers) insertTrigger(taskId, trigger, now)
        }
        return requireNotNull(get(taskId))
    }

    private fun validate(assetId: String, input: TaskInput): String {
        val title = input.title.trim()
        require(title.isNotEmpty()) { "Title is required" }
        // Between one and three triggers. Calendar triggers are not checked against the asset.
        require(input.triggers.size in 1..3) { "A task needs 1–3 triggers" }
        require(input.reminderLeadDays >= 0) { "reminderLeadDays must not be negative" }
        // A meter trigger must reference a meter of the same asset.
        val assetMeters = store.meters.meters(assetId).map { it.id }.toSet()
        // Only meter triggers are checked here. A meter of another asset is rejected before
        // anything is written.
        for (trigger in input.triggers.filterIsInstance<TriggerInput.Meter>()) {
            require(trigger.meterId in assetMeters) { "Meter ${trigger.meterId} does not belong to asset $assetId" }
        }
        val componentId = input.componentId
        if (componentId != null) {
            // the component must be on THIS asset's sheet, not just an id that exists
            val component = store.components.get(componentId)
            require(component != null && component.assetId == assetId) {
                "Component $componentId does not belong to asset $assetId"
            }
        }
        return title
    }

    /**
     * create and update both log these same columns, matching what insertTask and updateTask
     * write.
     */
    private fun fields(input: TaskInput, title: String) = mapOf(
        "title" to title,
        "description" to input.description.clean(),
        "is_recurring" to input.isRecurring.toLong(),
        "reminder_enabled" to input.reminderEnabled.toLong(),
        "reminder_lead_days" to input.reminderLeadDays.toLong(),
        "component_id" to input.componentId,
    )

    fun get(taskId: String): MaintenanceTask? = q.taskById(taskId).executeAsOneOrNull()?.toModel()

    fun tasksForAsset(assetId: String): List<MaintenanceTask> =
        q.tasksForAsset(assetId).executeAsList().map { it.toModel() }

    /** The active tasks of active assets, loaded in one query. */
    fun activeTasks(): List<MaintenanceTask> =
        q.activeTasksOfActiveAssets().executeAsList().map { it.toModel() }

    /** A task that goes away entirely, its trigger edges included. */
    fun delete(taskId: String) {
        // Only existence is checked, so a completed task can be deleted as well.
        require(get(taskId) != null) { "Task $taskId not found" }
        val now = store.nowText()
        store.writer.write { tombstoneTask(taskId, now) }
    }

    internal fun ChangeWriter.Scope.tombstoneTask(taskId: String, now: String) {
        // The trigger edges are tombstoned before the task itself.
        tombstoneTriggers(taskId, now)
        q.tombstoneTask(now, now, change(TASKS, taskId, ChangeOp.DELETE, emptyMap()), taskId)
    }

    /**
     * Anchors a meter's meter-kind triggers that are not anchored yet at its first
     * reading. FROM_FIRST_DUE also sets the first due mark to the anchor plus the
     * interval.
     */
    internal fun ChangeWriter.Scope.anchorFirstReading(meterId: String, lifetimeValue: Double, now: String) {
        for (row in q.triggersForMeter(meterId).executeAsList()) {
            // A trigger counts as not anchored yet only while anchor_reading is exactly 0.0 and
            // first_due is null, the state insertTrigger and reanchorFirstReading leave behind. A
            // trigger deliberately anchored at 0.0 with no first due is therefore anchored again
            // here.
            if (row.anchor_reading != 0.0 || row.first_due != null) continue // already anchored
            val repeat = MeterRepeat.valueOf(row.repeat_mode)
            val anchor = startAnchor(repeat, row.interval_value, lifetimeValue)
            // For example, an anchor of 1200 and an interval of 250 give a first due mark of 1450.
            // Other repeat modes keep first_due null.
            val firstDue = if (repeat == MeterRepeat.FROM_FIRST_DUE) anchor + row.interval_value else null
            val hlc =
                change(
                    TRIGGERS,
                    row.id,
                    ChangeOp.UPDATE,
                    mapOf("anchor_reading" to anchor, "first_due" to firstDue, "updated_at" to now),
                )
            q.setTriggerAnchorAndFirstDue(anchor, firstDue, now, hlc, row.id)
        }
    }

    /**
     * The starting reading was corrected from [oldValue] to [newValue], or removed (null).
     * Re-anchors the meter-kind triggers that were still anchored off the OLD value — ones
     * set by hand to another value are left alone — and, when removed, puts them back to
     * "not anchored yet" so the next first reading re-anchors them. Same math as
     * [anchorFirstReading].
     */
    internal fun ChangeWriter.Scope.reanchorFirstReading(meterId: String, oldValue: Double, newValue: Double?, now: String) {
        for (row in q.triggersForMeter(meterId).executeAsList()) {
            val repeat = MeterRepeat.valueOf(row.repeat_mode)
            val oldAnchor = startAnchor(repeat, row.interval_value, oldValue)
            val oldFirstDue = if (repeat == MeterRepeat.FROM_FIRST_DUE) oldAnchor + row.interval_value else null
            // Rebuilds what the old starting reading would have produced and compares with exact
            // equality. This works because the same startAnchor math produced the stored values.
            // Any other stored pair means the trigger was set another way, so it is kept.
            if (row.anchor_reading != oldAnchor || row.first_due != oldFirstDue) continue // hand-anchored elsewhere
            // With the starting reading removed, 0.0 and a null first due restore the unanchored
            // state, so the next first reading passes the check in anchorFirstReading.
            val newAnchor = if (newValue != null) startAnchor(repeat, row.interval_value, newValue) else 0.0
            val newFirstDue = if (newValue != null && repeat == MeterRepeat.FROM_FIRST_DUE) {
                newAnchor + row.interval_value
            } else {
                null
            }
            val hlc =
                change(
                    TRIGGERS,
                    row.id,
                    ChangeOp.UPDATE,
                    mapOf("anchor_reading" to newAnchor, "first_due" to newFirstDue, "updated_at" to now),
                )
            q.setTriggerAnchorAndFirstDue(newAnchor, newFirstDue, now, hlc, row.id)
        }
    }

    /**
     * The meter went away. Its trigger edges go — their source can no longer feed them
     * readings — and a task left with no triggers goes too.
     */
    internal fun ChangeWriter.Scope.detachMeter(meterId: String, now: String) {
        // The rows are read once before tombstoning, so their task ids are still known for the
        // check below.
        val rows = q.triggersForMeter(meterId).executeAsList()
        for (row in rows) {
            val hlc = change(TRIGGERS, row.id, ChangeOp.DELETE, emptyMap())
            q.tombstoneTrigger(now, now, hlc, row.id)
        }
        for (taskId in rows.map { it.task_id }.distinct()) {
            // This runs after this meter's edges are tombstoned, so a task whose only triggers
            // came from this meter ends up with none and is removed.
            if (q.triggersForTask(taskId).executeAsList().isEmpty()) {
                tombstoneTask(taskId, now)
            }
        }
    }

    private fun ChangeWriter.Scope.tombstoneTriggers(taskId: String, now: String) {
        for (row in q.triggersForTask(taskId).executeAsList()) {
            val hlc = change(TRIGGERS, row.id, ChangeOp.DELETE, emptyMap())
            q.tombstoneTrigger(now, now, hlc, row.id)
        }
    }

    /**
     * Completes a task, optionally entering readings for its meters. Window-only problems
     * ask again via [confirmReadings] rather than blocking like hard errors do.
     *
     * When no reading is given for a meter but one already exists on the completion
     * date, the record links to that reading instead of demanding a duplicate. On a
     * recurring task the triggers then re-anchor from the resolved readings; a one-off
     * closes itself.
     */
    fun complete(
        taskId: String,
        completedOn: LocalDate = store.today(),
        meterValues: Map<String, Double> = emptyMap(),
        confirmReadings: Boolean = false,
        cost: CostInput? = null,
        performedBy: String? = null,
        notes: String? = null,
        /** The scanned pages for the record. Validated before the write, so a bad page rejects the whole completion. */
        pages: List<PageScan> = emptyList(),
    ): CompleteResult {
        val task = requireNotNull(get(taskId)) { "Task $taskId not found" }
        require(task.status == TaskStatus.ACTIVE) { "Task $taskId is not active" }
        // Pages are checked before the task's readings, so a bad page fails even when the readings
        // are fine.
        store.recordPages.check(pages)
        val meterIds = task.triggers.filterIsInstance<MeterTrigger>()
            .map { it.meterId }.distinct()
        val newReadings = mutableMapOf<String, Pair<Double, ReadingCheck.Accepted>>()
        val existing = mutableMapOf<String, MeterReading>() // meter id → the reading already recorded that day
        val missing = mutableListOf<String>()
        // readings for a past completion date are stamped at local noon of that date
        val readingAt = if (completedOn == store.today()) {
            store.now()
        } else {
            completedOn.atTime(LocalTime(12, 0)).toInstant(store.timeZone)
        }
        // validate every entered reading before any write — the transaction below must
        // not half-apply because the second meter's reading was out of order
        for (meterId in meterIds) {
            val given = meterValues[meterId]
            val history = store.meters.readings(meterId)
            if (given != null) {
                // NeedsConfirmation and Rejected both return before any write, so nothing from
                // this call is stored.
                when (val check = store.meters.checkReading(history, given, readingAt, false, confirmReadings)) {
                    is ReadingCheck.Accepted -> newReadings[meterId] = given to check
                    // window problems ask for confirmation instead of failing
                    is ReadingCheck.NeedsConfirmation -> return CompleteResult.ReadingRejected(
                        meterId,
                        LogReadingResult.NeedsConfirmation(check.increase, check.expectedIncrease),
                    )
                    is ReadingCheck.Rejected -> return CompleteResult.ReadingRejected(
                        meterId,
                        LogReadingResult.Rejected(check.reason, check.conflicting?.let { c -> history.first { it.id == c.id } }),
                    )
                }
            } else {
                // If several readings fall on completedOn, the last one in history's order is
                // linked.
                val todays = history.lastOrNull { it.recordedAt.toLocalDateTime(store.timeZone).date == completedOn }
                if (todays != null) existing[meterId] = todays else missing += meterId
            }
        }
        // This is reached only when no entered reading was rejected. All meters lacking a reading
        // are reported together.
        if (missing.isNotEmpty()) return CompleteResult.MissingReading(missing)

        val recordId = Ids.newId()
        val now = store.nowText()
        store.writer.write {
            // the reading the record points at per meter: the one just entered, or
            // the existing one of that day
            val resolvedReadings = mutableMapOf<String, String?>()
            val lifetimeValues = mutableMapOf<String, Double>()
            for ((meterId, pair) in newReadings) {
                val (value, accepted) = pair
                // The id insertReading returns is the one the record can link to.
                resolvedReadings[meterId] = with(store.meters) {
                    insertReading(meterId, value, accepted.offset, false, readingAt, ReadingSource.SERVICE, null)
                }
                // The lifetime value is the accepted offset plus the entered value. For example,
                // offset 10000 and an entry of 350 give 10350, which is what the triggers
                // re-anchor from.
                lifetimeValues[meterId] = accepted.offset + value
            }
            for ((meterId, reading) in existing) {
                resolvedReadings[meterId] = reading.id
                lifetimeValues[meterId] = reading.lifetimeValue
            }
            // the record links to the reading of the task's first meter
            val primaryMeter = meterIds.firstOrNull()
            val summaryReadingId = primaryMeter?.let { resolvedReadings[it] }

            insertRecord(
                this, recordId, task.assetId, task.id, task.title, completedOn, summaryReadingId,
                cost, performedBy, notes, now, componentId = task.componentId,
            )
            // the pages come after their record
            with(store.recordPages) { insertAll(recordId, pages, now) }
            // Only recurring tasks re-anchor. A one-off becomes COMPLETED, so the status check at
            // the top rejects a second completion.
            if (task.isRecurring) {
                for (updated in store.due.engine.reanchor(task.triggers, completedOn, lifetimeValues)) {
                    when (updated) {
                        is CalendarTrigger -> {
                            val anchorDate = Timestamps.formatDate(updated.anchorDate)
                            val hlc =
                                change(
                                    TRIGGERS,
                                    updated.id,
                                    ChangeOp.UPDATE,
                                    mapOf("anchor_date" to anchorDate, "updated_at" to now),
                                )
                            q.setTriggerAnchorDate(anchorDate, now, hlc, updated.id)
                        }
                        is MeterTrigger -> {
                            val hlc =
                                change(
                                    TRIGGERS,
                                    updated.id,
                                    ChangeOp.UPDATE,
                                    mapOf("anchor_reading" to updated.anchorReading, "updated_at" to now),
                                )
                            q.setTriggerAnchorReading(updated.anchorReading, now, hlc, updated.id)
                        }
                    }
                }
            } else {
                val hlc =
                    change(
                        TASKS,
                        task.id,
                        ChangeOp.UPDATE,
                        mapOf("status" to "COMPLETED", "updated_at" to now),
                    )
                q.setTaskStatus("COMPLETED", now, hlc, task.id)
            }
        }
        // The record is read back after the write. first throws if it is not among the asset's
        // records.
        return CompleteResult.Completed(records(task.assetId).first { it.id == recordId })
    }

    /**
     * Records a one-off service with no task behind it. A meter reading taken for the
     * job is entered beforehand through the meter flow; this call links to it.
     */
    fun addAdHocRecord(
        assetId: String,
        title: String,
        completedOn: LocalDate = store.today(),
        meterReadingId: String? = null,
        cost: CostInput? = null,
        performedBy: String? = null,
        notes: String? = null,
        componentId: String? = null,
        /** The scanned pages for the record. */
        pages: List<PageScan> = emptyList(),
    ): ServiceRecord {
        require(store.assets.get(assetId) != null) { "Asset $assetId not found" }
        store.recordPages.check(pages) // before the write
        val cleanTitle = title.trim()
        require(cleanTitle.isNotEmpty()) { "Title is required" }
        if (componentId != null) {
            val component = store.components.get(componentId)
            require(component != null && component.assetId == assetId) {
                "Component $componentId does not belong to asset $assetId"
            }
        }
        val id = Ids.newId()
        val now = store.nowText()
        store.writer.write {
            // task_id stays null for an ad-hoc record
            insertRecord(this, id, assetId, null, cleanTitle, completedOn, meterReadingId, cost, performedBy, notes, now, componentId)
            with(store.recordPages) { insertAll(id, pages, now) }
        }
        return records(assetId).first { it.id == id }
    }

    /**
     * Removes a logged service record with a tombstone, like every delete. The readings
     * a task completion recorded stay; only the record and its pages are taken back.
     */
    fun removeRecord(recordId: String) {
        // Readings linked from the record are left in place.
        require(records.recordById(recordId).executeAsOneOrNull() != null) { "Record $recordId not found" }
        val now = store.nowText()
        store.writer.write {
            // the pages go first
            with(store.recordPages) { removeAll(recordId, now) }
            records.tombstoneRecord(now, change("service_records", recordId, ChangeOp.DELETE, emptyMap()), recordId)
        }
    }

    fun records(assetId: String): List<ServiceRecord> =
        records.recordsForAsset(assetId).executeAsList().map { it.toModel() }

    private fun insertRecord(
        scope: ChangeWriter.Scope,
        id: String,
        assetId: String,
        taskId: String?,
        title: String,
        completedOn: LocalDate,
        meterReadingId: String?,
        cost: CostInput?,
        performedBy: String?,
        notes: String?,
        createdAt: String,
        componentId: String?,
    ) {
        val completedDb = Timestamps.formatDate(completedOn)
        // A currency code is stored even when no cost is given.
        val currency = cost?.currencyCode ?: DEFAULT_CURRENCY
        val hlc =
            scope.change(
                "service_records",
                id,
                ChangeOp.INSERT,
                mapOf(
                    "asset_id" to assetId,
                    "task_id" to taskId,
                    "title" to title,
                    "completed_on" to completedDb,
                    "meter_reading_id" to meterReadingId,
                    "cost_minor" to cost?.minorUnits,
                    "currency_code" to currency,
                    "performed_by" to performedBy.clean(),
                    "notes" to notes.clean(),
                    "created_at" to createdAt,
                    "component_id" to componentId,
                ),
            )
        records.insertRecord(
            id,
            assetId,
            taskId,
            title,
            completedDb,
            meterReadingId,
            cost?.minorUnits,
            currency,
            performedBy.clean(),
            notes.clean(),
            createdAt,
            hlc,
            componentId,
        )
    }

    private fun ChangeWriter.Scope.insertTrigger(taskId: String, input: TriggerInput, now: String) {
        val id = Ids.newId()
        when (input) {
            is TriggerInput.Calendar -> {
                // Trigger intervals are checked only here, inside the write, not in validate.
                require(input.interval > 0) { "interval must be positive" }
                // without an explicit anchor date the trigger is anchored today
                val anchor = Timestamps.formatDate(input.anchorDate ?: store.today())
                val hlc =
                    change(
                        TRIGGERS,
                        id,
                        ChangeOp.INSERT,
                        mapOf(
                            "task_id" to taskId,
                            "trigger_type" to "CALENDAR",
                            "calendar_unit" to input.unit.name,
                            "anchor_date" to anchor,
                            "interval_value" to input.interval.toDouble(),
                            "created_at" to now,
                            "updated_at" to now,
                        ),
                    )
                // Calendar rows store "FROM_LAST_SERVICE" as their repeat mode and null meter,
                // anchor-reading and first-due columns.
                q.insertTrigger(id, taskId, "CALENDAR", input.unit.name, anchor, null, null, input.interval.toDouble(), now, now, hlc, "FROM_LAST_SERVICE", null)
            }
            is TriggerInput.Meter -> {
                require(input.interval > 0.0) { "interval must be positive" }
                // A meter with readings anchors now; a meter without readings stays at 0.0
                // until its first reading arrives. An explicit anchorReading/firstDue
                // overrides either way.
                val latest = store.meters.latestReading(input.meterId)?.lifetimeValue
                // Precedence runs explicit anchorReading, then the anchor derived from firstDue,
                // then the meter's latest lifetime value, then 0.0. For example, firstDue 5000
                // with interval 500 seeds the anchor at 4500.
                val anchor = input.anchorReading
                    ?: input.firstDue?.let { it - input.interval } // seed the anchor back from a first due mark
                    ?: latest?.let { startAnchor(input.repeat, input.interval, it) }
                    ?: 0.0
                // Without a reading or an explicit anchor, first_due stays null unless given, so
                // the 0.0/null pair remains and anchorFirstReading fills it in later.
                val firstDue = input.firstDue ?: if (input.repeat == MeterRepeat.FROM_FIRST_DUE && (latest != null || input.anchorReading != null)) {
                    anchor + input.interval
                } else {
                    null
                }
                val hlc =
                    change(
                        TRIGGERS,
                        id,
                        ChangeOp.INSERT,
                        mapOf(
                            "task_id" to taskId,
                            "trigger_type" to "METER",
                            "meter_id" to input.meterId,
                            "anchor_reading" to anchor,
                            "interval_value" to input.interval,
                            "created_at" to now,
                            "updated_at" to now,
                            "repeat_mode" to input.repeat.name,
                            "first_due" to firstDue,
                        ),
                    )
                q.insertTrigger(id, taskId, "METER", null, null, input.meterId, anchor, input.interval, now, now, hlc, input.repeat.name, firstDue)
            }
        }
    }

    private fun Maintenance_tasks.toModel() = MaintenanceTask(
        id = id,
        assetId = asset_id,
        title = title,
        description = description,
        isRecurring = is_recurring != 0L,
        status = TaskStatus.valueOf(status),
        reminderEnabled = reminder_enabled != 0L,
        reminderLeadDays = reminder_lead_days.toInt(),
        triggers = q.triggersForTask(id).executeAsList().map { it.toTrigger() },
        componentId = component_id,
    )

    private companion object {
        const val DEFAULT_CURRENCY = "AUD"
        const val TASKS = "maintenance_tasks"
        const val TRIGGERS = "task_triggers"
    }
}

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
