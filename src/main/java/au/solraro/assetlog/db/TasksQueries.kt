/*
 * Reads and writes maintenance task rows and their trigger rows through a SqlDriver, covering the
 * maintenance_tasks and task_triggers tables plus a join against assets. Each read returns a Query
 * whose cursor lambda passes columns to the caller's mapper by position, and whose listener
 * methods subscribe to the table names it reads. Each write runs one statement and then calls
 * notifyQueries with the table it touched, so subscribed queries over that table re-run. Rows are
 * never deleted here: tombstone methods set deleted_at, and every read filters on deleted_at IS
 * NULL. Every write also stamps updated_at and updated_hlc from caller-supplied strings.
 */
package au.solraro.assetlog.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits transaction support from TransacterImpl, so callers can group several of these writes
 * inside transaction { } on this object; every statement and listener below goes through the one
 * driver passed in here.
 */
public class TasksQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The cursor indexes 0 to 12 follow the column order of the SELECT in TaskByIdQuery, so
   * reordering either side shifts values into the wrong mapper parameters. Columns read with !!
   * throw if the database holds NULL there; only description, deleted_at and component_id may come
   * back null. Because the SQL filters deleted_at IS NULL, deleted_at is null in any row returned,
   * and a missing or tombstoned id yields an empty result rather than an error.
   */
  public fun <T : Any> taskById(id: String, mapper: (
    id: String,
    asset_id: String,
    title: String,
    description: String?,
    is_recurring: Long,
    status: String,
    reminder_enabled: Long,
    reminder_lead_days: Long,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
    component_id: String?,
  ) -> T): Query<T> = TaskByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12)
    )
  }

  /**
   * Maps each row straight into a Maintenance_tasks through its constructor reference, whose
   * parameter order has to match the mapper above.
   */
  public fun taskById(id: String): Query<Maintenance_tasks> = taskById(id, ::Maintenance_tasks)

  /**
   * Passing null selects tasks whose component_id IS NULL rather than matching nothing. For
   * example, tasksForComponent(null) returns tasks with no component set, while
   * tasksForComponent("c1") returns only rows with component_id = 'c1'. Rows come back ordered by
   * created_at as stored text.
   */
  public fun <T : Any> tasksForComponent(component_id: String?, mapper: (
    id: String,
    asset_id: String,
    title: String,
    description: String?,
    is_recurring: Long,
    status: String,
    reminder_enabled: Long,
    reminder_lead_days: Long,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
    component_id: String?,
  ) -> T): Query<T> = TasksForComponentQuery(component_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12)
    )
  }

  /**
   * Same null rule as the mapper form: null lists tasks with no component, not every task.
   */
  public fun tasksForComponent(component_id: String?): Query<Maintenance_tasks> =
      tasksForComponent(component_id, ::Maintenance_tasks)

  /**
   * Lists live tasks of one asset whether or not they name a component, ordered by created_at;
   * status is not filtered, so tasks in any status appear.
   */
  public fun <T : Any> tasksForAsset(asset_id: String, mapper: (
    id: String,
    asset_id: String,
    title: String,
    description: String?,
    is_recurring: Long,
    status: String,
    reminder_enabled: Long,
    reminder_lead_days: Long,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
    component_id: String?,
  ) -> T): Query<T> = TasksForAssetQuery(asset_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12)
    )
  }

  /**
   * Maps rows into Maintenance_tasks.
   */
  public fun tasksForAsset(asset_id: String): Query<Maintenance_tasks> = tasksForAsset(asset_id,
      ::Maintenance_tasks)

  /**
   * Builds the Query inline and watches both "maintenance_tasks" and "assets", so a notification
   * for either table re-runs it. Keeps only tasks whose status is exactly 'ACTIVE' and that are
   * not tombstoned, on an asset that is neither tombstoned nor archived (is_archived = 0). The SQL
   * has no ORDER BY, so callers must not rely on row order.
   */
  public fun <T : Any> activeTasksOfActiveAssets(mapper: (
    id: String,
    asset_id: String,
    title: String,
    description: String?,
    is_recurring: Long,
    status: String,
    reminder_enabled: Long,
    reminder_lead_days: Long,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
    component_id: String?,
  ) -> T): Query<T> = Query(997925419, arrayOf("maintenance_tasks", "assets"), driver, "Tasks.sq",
      "activeTasksOfActiveAssets",
      """
  |SELECT t.id, t.asset_id, t.title, t.description, t.is_recurring, t.status, t.reminder_enabled, t.reminder_lead_days, t.created_at, t.updated_at, t.updated_hlc, t.deleted_at, t.component_id FROM maintenance_tasks t
  |JOIN assets a ON a.id = t.asset_id
  |WHERE t.status = 'ACTIVE' AND t.deleted_at IS NULL AND a.deleted_at IS NULL AND a.is_archived = 0
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12)
    )
  }

  /**
   * Maps rows into Maintenance_tasks.
   */
  public fun activeTasksOfActiveAssets(): Query<Maintenance_tasks> =
      activeTasksOfActiveAssets(::Maintenance_tasks)

  /**
   * Cursor positions follow the column list in TriggersForTaskQuery. anchor_reading (6) and
   * first_due (13) are read with getDouble without !!, so a NULL reaches the mapper as null, while
   * interval_value (7) and repeat_mode (12) must be non-null. Rows are ordered by created_at then
   * id, so triggers with the same timestamp still come back in a stable order.
   */
  public fun <T : Any> triggersForTask(task_id: String, mapper: (
    id: String,
    task_id: String,
    trigger_type: String,
    calendar_unit: String?,
    anchor_date: String?,
    meter_id: String?,
    anchor_reading: Double?,
    interval_value: Double,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
    repeat_mode: String,
    first_due: Double?,
  ) -> T): Query<T> = TriggersForTaskQuery(task_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getDouble(6),
      cursor.getDouble(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getDouble(13)
    )
  }

  /**
   * Maps rows into Task_triggers, whose constructor parameter order must match the fourteen mapper
   * arguments.
   */
  public fun triggersForTask(task_id: String): Query<Task_triggers> = triggersForTask(task_id,
      ::Task_triggers)

  /**
   * Same IS/= switch as tasksForComponent: triggersForMeter(null) returns live triggers with no
   * meter_id, not an empty list. Ordering is created_at then id.
   */
  public fun <T : Any> triggersForMeter(meter_id: String?, mapper: (
    id: String,
    task_id: String,
    trigger_type: String,
    calendar_unit: String?,
    anchor_date: String?,
    meter_id: String?,
    anchor_reading: Double?,
    interval_value: Double,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
    repeat_mode: String,
    first_due: Double?,
  ) -> T): Query<T> = TriggersForMeterQuery(meter_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getDouble(6),
      cursor.getDouble(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getDouble(13)
    )
  }

  /**
   * Maps rows into Task_triggers.
   */
  public fun triggersForMeter(meter_id: String?): Query<Task_triggers> = triggersForMeter(meter_id,
      ::Task_triggers)

  /**
   * The caller cannot choose status: the SQL fixes it to 'ACTIVE', which is why 12 columns take
   * only 11 placeholders. deleted_at is not listed, so it takes the column's default.
   */
  public fun insertTask(
    id: String,
    asset_id: String,
    title: String,
    description: String?,
    is_recurring: Long,
    reminder_enabled: Long,
    reminder_lead_days: Long,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    component_id: String?,
  ): QueryResult<Long> {
    // The result is the driver's count of affected rows. If the driver throws here, notifyQueries
    // is never reached, so no listener is told of a write that did not happen.
    val result = driver.execute(1670686715, """
    |INSERT INTO maintenance_tasks(id, asset_id, title, description, is_recurring, status, reminder_enabled,
    |  reminder_lead_days, created_at, updated_at, updated_hlc, component_id)
    |VALUES (?, ?, ?, ?, ?, 'ACTIVE', ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 11) {
      // Bind indexes are zero-based and follow the placeholder order, skipping the fixed status
      // literal: index 5 binds reminder_enabled, not status.
      bindString(0, id)
      bindString(1, asset_id)
      bindString(2, title)
      bindString(3, description)
      bindLong(4, is_recurring)
      bindLong(5, reminder_enabled)
      bindLong(6, reminder_lead_days)
      bindString(7, created_at)
      bindString(8, updated_at)
      bindString(9, updated_hlc)
      bindString(10, component_id)
    }
    // Emits only "maintenance_tasks", which wakes every query listening on that table, including
    // activeTasksOfActiveAssets.
    notifyQueries(1670686715) { emit ->
      emit("maintenance_tasks")
    }
    return result
  }

  /**
   * Overwrites the editable fields of one task by id; asset_id, status, created_at and deleted_at
   * stay unchanged. The WHERE clause does not check deleted_at, so a tombstoned task is updated
   * too, and an unknown id simply affects 0 rows.
   */
  public fun updateTask(
    title: String,
    description: String?,
    is_recurring: Long,
    reminder_enabled: Long,
    reminder_lead_days: Long,
    component_id: String?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    // Parameters are bound in SET order with id last at index 8, matching the function's parameter
    // order.
    val result = driver.execute(408589835, """
    |UPDATE maintenance_tasks SET title = ?, description = ?, is_recurring = ?, reminder_enabled = ?,
    |  reminder_lead_days = ?, component_id = ?, updated_at = ?, updated_hlc = ?
    |WHERE id = ?
    """.trimMargin(), 9) {
      bindString(0, title)
      bindString(1, description)
      bindLong(2, is_recurring)
      bindLong(3, reminder_enabled)
      bindLong(4, reminder_lead_days)
      bindString(5, component_id)
      bindString(6, updated_at)
      bindString(7, updated_hlc)
      bindString(8, id)
    }
    // The notification fires even when no row matched, so listeners may re-run and find nothing
    // changed.
    notifyQueries(408589835) { emit ->
      emit("maintenance_tasks")
    }
    return result
  }

  /**
   * status is bound as an arbitrary string; only the exact value 'ACTIVE' is picked up by
   * activeTasksOfActiveAssets, so any other value hides the task there while taskById and the
   * per-asset and per-component lists still return it.
   */
  public fun setTaskStatus(
    status: String,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(546696860,
        """UPDATE maintenance_tasks SET status = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""", 4) {
      bindString(0, status)
      bindString(1, updated_at)
      bindString(2, updated_hlc)
      bindString(3, id)
    }
    notifyQueries(546696860) { emit ->
      emit("maintenance_tasks")
    }
    return result
  }

  /**
   * Soft-deletes a task by setting deleted_at, after which every read here skips it. deleted_at is
   * nullable, so binding null clears the tombstone and makes the row visible again. The task's
   * triggers are not touched by this statement.
   */
  public fun tombstoneTask(
    deleted_at: String?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(2068834045,
        """UPDATE maintenance_tasks SET deleted_at = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""", 4) {
      bindString(0, deleted_at)
      bindString(1, updated_at)
      bindString(2, updated_hlc)
      bindString(3, id)
    }
    notifyQueries(2068834045) { emit ->
      emit("maintenance_tasks")
    }
    return result
  }

  /**
   * Writes every trigger column except deleted_at. calendar_unit, anchor_date, meter_id,
   * anchor_reading and first_due are nullable and stored as given; interval_value and repeat_mode
   * are required.
   */
  public fun insertTrigger(
    id: String,
    task_id: String,
    trigger_type: String,
    calendar_unit: String?,
    anchor_date: String?,
    meter_id: String?,
    anchor_reading: Double?,
    interval_value: Double,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    repeat_mode: String,
    first_due: Double?,
  ): QueryResult<Long> {
    // Thirteen placeholders map one-to-one onto the thirteen listed columns, bound in that order
    // below.
    val result = driver.execute(1824343938, """
    |INSERT INTO task_triggers(id, task_id, trigger_type, calendar_unit, anchor_date, meter_id, anchor_reading,
    |  interval_value, created_at, updated_at, updated_hlc, repeat_mode, first_due)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 13) {
      bindString(0, id)
      bindString(1, task_id)
      bindString(2, trigger_type)
      bindString(3, calendar_unit)
      bindString(4, anchor_date)
      bindString(5, meter_id)
      // Nullable doubles are bound directly, so a null anchor_reading is stored as NULL and read
      // back as null by getDouble(6).
      bindDouble(6, anchor_reading)
      bindDouble(7, interval_value)
      bindString(8, created_at)
      bindString(9, updated_at)
      bindString(10, updated_hlc)
      bindString(11, repeat_mode)
      bindDouble(12, first_due)
    }
    // Only task_triggers listeners are woken; task queries do not re-run for trigger changes.
    notifyQueries(1824343938) { emit ->
      emit("task_triggers")
    }
    return result
  }

  /**
   * Replaces just anchor_date on one trigger, leaving anchor_reading and first_due as they were.
   */
  public fun setTriggerAnchorDate(
    anchor_date: String?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1339473034,
        """UPDATE task_triggers SET anchor_date = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""", 4) {
      bindString(0, anchor_date)
      bindString(1, updated_at)
      bindString(2, updated_hlc)
      bindString(3, id)
    }
    notifyQueries(-1339473034) { emit ->
      emit("task_triggers")
    }
    return result
  }

  /**
   * Replaces just anchor_reading, and first_due keeps its old value; setTriggerAnchorAndFirstDue
   * changes both in one statement.
   */
  public fun setTriggerAnchorReading(
    anchor_reading: Double?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-62814780,
        """UPDATE task_triggers SET anchor_reading = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""", 4) {
      bindDouble(0, anchor_reading)
      bindString(1, updated_at)
      bindString(2, updated_hlc)
      bindString(3, id)
    }
    notifyQueries(-62814780) { emit ->
      emit("task_triggers")
    }
    return result
  }

  /**
   * Sets anchor_reading and first_due in a single UPDATE, so no reader sees one changed without
   * the other and only one notification is sent.
   */
  public fun setTriggerAnchorAndFirstDue(
    anchor_reading: Double?,
    first_due: Double?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1673367725,
        """UPDATE task_triggers SET anchor_reading = ?, first_due = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""",
        5) {
      bindDouble(0, anchor_reading)
      bindDouble(1, first_due)
      bindString(2, updated_at)
      bindString(3, updated_hlc)
      bindString(4, id)
    }
    notifyQueries(-1673367725) { emit ->
      emit("task_triggers")
    }
    return result
  }

  /**
   * Soft-deletes a single trigger; as with tombstoneTask, a null deleted_at undoes the tombstone.
   */
  public fun tombstoneTrigger(
    deleted_at: String?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(331780416,
        """UPDATE task_triggers SET deleted_at = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""", 4) {
      bindString(0, deleted_at)
      bindString(1, updated_at)
      bindString(2, updated_hlc)
      bindString(3, id)
    }
    notifyQueries(331780416) { emit ->
      emit("task_triggers")
    }
    return result
  }

  /**
   * Holds the id for one taskById call and re-runs its SELECT each time the Query executes.
   * Listeners are attached to "maintenance_tasks" on the driver, so any write here that emits that
   * table re-runs it.
   */
  private inner class TaskByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("maintenance_tasks", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("maintenance_tasks", listener = listener)
    }

    /**
     * A fixed identifier goes with constant SQL text, which lets the driver reuse a prepared
     * statement; the single parameter is the id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(559898196, """SELECT maintenance_tasks.id, maintenance_tasks.asset_id, maintenance_tasks.title, maintenance_tasks.description, maintenance_tasks.is_recurring, maintenance_tasks.status, maintenance_tasks.reminder_enabled, maintenance_tasks.reminder_lead_days, maintenance_tasks.created_at, maintenance_tasks.updated_at, maintenance_tasks.updated_hlc, maintenance_tasks.deleted_at, maintenance_tasks.component_id FROM maintenance_tasks WHERE id = ? AND deleted_at IS NULL""",
        mapper, 1) {
      bindString(0, id)
    }

    /**
     * Label shown when the Query is printed, in the form file:query name.
     */
    override fun toString(): String = "Tasks.sq:taskById"
  }

  /**
   * Keeps component_id so each execute can choose IS or = afresh.
   */
  private inner class TasksForComponentQuery<out T : Any>(
    public val component_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("maintenance_tasks", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("maintenance_tasks", listener = listener)
    }

    /**
     * The identifier is null because the SQL text varies with the argument, IS for null and =
     * otherwise, and a statement cached under one identifier would serve the wrong text. Comparing
     * NULL with = never matches in SQL, which is why IS is used for null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT maintenance_tasks.id, maintenance_tasks.asset_id, maintenance_tasks.title, maintenance_tasks.description, maintenance_tasks.is_recurring, maintenance_tasks.status, maintenance_tasks.reminder_enabled, maintenance_tasks.reminder_lead_days, maintenance_tasks.created_at, maintenance_tasks.updated_at, maintenance_tasks.updated_hlc, maintenance_tasks.deleted_at, maintenance_tasks.component_id FROM maintenance_tasks WHERE component_id ${ if (component_id == null) "IS" else "=" } ? AND deleted_at IS NULL ORDER BY created_at""",
        mapper, 1) {
      bindString(0, component_id)
    }

    override fun toString(): String = "Tasks.sq:tasksForComponent"
  }

  /**
   * Same pattern as TaskByIdQuery, but filtered on asset_id and sorted by created_at.
   */
  private inner class TasksForAssetQuery<out T : Any>(
    public val asset_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("maintenance_tasks", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("maintenance_tasks", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2113561624, """SELECT maintenance_tasks.id, maintenance_tasks.asset_id, maintenance_tasks.title, maintenance_tasks.description, maintenance_tasks.is_recurring, maintenance_tasks.status, maintenance_tasks.reminder_enabled, maintenance_tasks.reminder_lead_days, maintenance_tasks.created_at, maintenance_tasks.updated_at, maintenance_tasks.updated_hlc, maintenance_tasks.deleted_at, maintenance_tasks.component_id FROM maintenance_tasks WHERE asset_id = ? AND deleted_at IS NULL ORDER BY created_at""",
        mapper, 1) {
      bindString(0, asset_id)
    }

    override fun toString(): String = "Tasks.sq:tasksForAsset"
  }

  /**
   * Listens on "task_triggers", so it re-runs after any trigger insert, anchor change or
   * tombstone, not only those for its own task_id.
   */
  private inner class TriggersForTaskQuery<out T : Any>(
    public val task_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("task_triggers", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("task_triggers", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(959959478, """SELECT task_triggers.id, task_triggers.task_id, task_triggers.trigger_type, task_triggers.calendar_unit, task_triggers.anchor_date, task_triggers.meter_id, task_triggers.anchor_reading, task_triggers.interval_value, task_triggers.created_at, task_triggers.updated_at, task_triggers.updated_hlc, task_triggers.deleted_at, task_triggers.repeat_mode, task_triggers.first_due FROM task_triggers WHERE task_id = ? AND deleted_at IS NULL ORDER BY created_at, id""",
        mapper, 1) {
      bindString(0, task_id)
    }

    override fun toString(): String = "Tasks.sq:triggersForTask"
  }

  /**
   * Like TasksForComponentQuery, stores a nullable meter_id so each run picks IS or =.
   */
  private inner class TriggersForMeterQuery<out T : Any>(
    public val meter_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("task_triggers", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("task_triggers", listener = listener)
    }

    /**
     * Null identifier for the same reason as in tasksForComponent: the statement text depends on
     * whether meter_id is null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT task_triggers.id, task_triggers.task_id, task_triggers.trigger_type, task_triggers.calendar_unit, task_triggers.anchor_date, task_triggers.meter_id, task_triggers.anchor_reading, task_triggers.interval_value, task_triggers.created_at, task_triggers.updated_at, task_triggers.updated_hlc, task_triggers.deleted_at, task_triggers.repeat_mode, task_triggers.first_due FROM task_triggers WHERE meter_id ${ if (meter_id == null) "IS" else "=" } ? AND deleted_at IS NULL ORDER BY created_at, id""",
        mapper, 1) {
      bindString(0, meter_id)
    }

    /**
     * Printed label for this query.
     */
    override fun toString(): String = "Tasks.sq:triggersForMeter"
  }
}
