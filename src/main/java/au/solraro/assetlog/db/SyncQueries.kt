/*
 * Holds the read side of sync bookkeeping plus clash recording. Reads on change_log give the
 * newest hlc per device, one row's history and a membership test for one hlc. Reads on
 * field_clashes give a row's open clashes and a membership test for one clash id. The only write
 * inserts into field_clashes and emits that table's name, so change_log listeners are not woken by
 * anything in this class. Every hlc comparison is done by SQL on text.
 */
package au.solraro.assetlog.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * A TransacterImpl, so clash inserts can share a transaction with other statements on the same
 * driver.
 */
public class SyncQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The newest logged hlc of every device that has written a change here, this one included.
   */
  public fun <T : Any> newestPerDevice(mapper: (
    device_id: String,
    hlc: String,
  ) -> T): Query<T> = Query(656443780, arrayOf("change_log"), driver,
      "Sync.sq", "newestPerDevice",
      "SELECT device_id, MAX(hlc) AS hlc FROM change_log GROUP BY device_id") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * MAX compares hlc as text, so the result is the newest only if hlc strings sort in time order.
   * An empty change_log gives an empty list. This parameterless read uses the library's Query
   * factory, registered on change_log, instead of a private class.
   */
  public fun newestPerDevice(): Query<NewestPerDevice> = newestPerDevice { device_id, hlc ->
    NewestPerDevice(
      device_id,
      hlc
    )
  }

  /**
   * COUNT(*) always gives exactly one row, so executeAsOne always has a value to read: 0 means no
   * change with this hlc is logged.
   */
  public fun changeExists(hlc: String): Query<Long> = ChangeExistsQuery(hlc) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The row's logged history, oldest first.
   */
  public fun <T : Any> changesForRow(table_name: String, row_id: String, mapper: (
    hlc: String,
    device_id: String,
    table_name: String,
    row_id: String,
    op: String,
    changed_fields: String,
    member_id: String?,
  ) -> T): Query<T> = ChangesForRowQuery(table_name, row_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)
    )
  }

  /**
   * Builds Change_log from all seven columns. member_id is the only one that may be null, and a
   * NULL in any other column throws at the !! while mapping.
   */
  public fun changesForRow(table_name: String, row_id: String): Query<Change_log> = changesForRow(table_name, row_id) { hlc, device_id, table_name_, row_id_, op, changed_fields, member_id ->
    Change_log(
      hlc,
      device_id,
      table_name_,
      row_id_,
      op,
      changed_fields,
      member_id
    )
  }

  /**
   * The clashes on one row that are still to be looked at.
   */
  public fun <T : Any> clashesForRow(table_name: String, row_id: String, mapper: (
    id: String,
    table_name: String,
    row_id: String,
    field_name: String,
    kept_value: String,
    kept_hlc: String,
    kept_by: String,
    lost_value: String,
    lost_hlc: String,
    lost_by: String,
    created_at: String,
    dismissed_at: String?,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
  ) -> T): Query<T> = ClashesForRowQuery(table_name, row_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)
    )
  }

  /**
   * Builds Field_clashes from all fifteen columns; dismissed_at and deleted_at come back null here
   * because the query filters on both.
   */
  public fun clashesForRow(table_name: String, row_id: String): Query<Field_clashes> = clashesForRow(table_name, row_id) { id, table_name_, row_id_, field_name, kept_value, kept_hlc, kept_by, lost_value, lost_hlc, lost_by, created_at, dismissed_at, updated_at, updated_hlc, deleted_at ->
    Field_clashes(
      id,
      table_name_,
      row_id_,
      field_name,
      kept_value,
      kept_hlc,
      kept_by,
      lost_value,
      lost_hlc,
      lost_by,
      created_at,
      dismissed_at,
      updated_at,
      updated_hlc,
      deleted_at
    )
  }

  /**
   * Counts every row with the id, dismissed and tombstoned ones included, so a nonzero count does
   * not mean the clash still appears in clashesForRow.
   */
  public fun clashExists(id: String): Query<Long> = ClashExistsQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Records one field's conflict: the kept value and the lost value, each with its hlc and _by
   * value. dismissed_at and deleted_at are left out of the column list.
   */
  public fun insertClash(
    id: String,
    table_name: String,
    row_id: String,
    field_name: String,
    kept_value: String,
    kept_hlc: String,
    kept_by: String,
    lost_value: String,
    lost_hlc: String,
    lost_by: String,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
  ): QueryResult<Long> {
    val result = driver.execute(369591979, """
        |INSERT INTO field_clashes(id, table_name, row_id, field_name, kept_value, kept_hlc, kept_by, lost_value, lost_hlc, lost_by,
        |  created_at, updated_at, updated_hlc)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          // Binds go from 0 to 12 in column-list order. The kept_* and lost_* values must not be
          // swapped, because the SQL cannot tell them apart.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, table_name)
          bindString(parameterIndex++, row_id)
          bindString(parameterIndex++, field_name)
          bindString(parameterIndex++, kept_value)
          bindString(parameterIndex++, kept_hlc)
          bindString(parameterIndex++, kept_by)
          bindString(parameterIndex++, lost_value)
          bindString(parameterIndex++, lost_hlc)
          bindString(parameterIndex++, lost_by)
          bindString(parameterIndex++, created_at)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, updated_hlc)
        }
    // If the driver throws, this line is not reached and nothing is notified.
    notifyQueries(369591979) { emit ->
      emit("field_clashes")
    }
    return result
  }

  /**
   * Listens on change_log and keeps its hlc argument to re-bind on each re-run.
   */
  private inner class ChangeExistsQuery<out T : Any>(
    public val hlc: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("change_log", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("change_log", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2089630357, """SELECT COUNT(*) FROM change_log WHERE hlc = ?""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, hlc)
    }

    override fun toString(): String = "Sync.sq:changeExists"
  }

  /**
   * Both values must match, so the same row_id under another table_name is not returned.
   */
  private inner class ChangesForRowQuery<out T : Any>(
    public val table_name: String,
    public val row_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("change_log", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("change_log", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1098516395, """SELECT change_log.hlc, change_log.device_id, change_log.table_name, change_log.row_id, change_log.op, change_log.changed_fields, change_log.member_id FROM change_log WHERE table_name = ? AND row_id = ? ORDER BY hlc""", mapper, 2) {
      // ORDER BY hlc is a text sort, so oldest first holds only as far as hlc strings sort in time
      // order.
      var parameterIndex = 0
      bindString(parameterIndex++, table_name)
      bindString(parameterIndex++, row_id)
    }

    override fun toString(): String = "Sync.sq:changesForRow"
  }

  /**
   * Listens on field_clashes, so insertClash re-runs it for any row.
   */
  private inner class ClashesForRowQuery<out T : Any>(
    public val table_name: String,
    public val row_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("field_clashes", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("field_clashes", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1175174717, """SELECT field_clashes.id, field_clashes.table_name, field_clashes.row_id, field_clashes.field_name, field_clashes.kept_value, field_clashes.kept_hlc, field_clashes.kept_by, field_clashes.lost_value, field_clashes.lost_hlc, field_clashes.lost_by, field_clashes.created_at, field_clashes.dismissed_at, field_clashes.updated_at, field_clashes.updated_hlc, field_clashes.deleted_at FROM field_clashes WHERE table_name = ? AND row_id = ? AND dismissed_at IS NULL AND deleted_at IS NULL ORDER BY created_at, field_name""", mapper, 2) {
      // A clash counts as open when both dismissed_at and deleted_at are null. Clashes with the
      // same created_at come out by field_name, so clashes recorded at the same time keep a fixed
      // order.
      var parameterIndex = 0
      bindString(parameterIndex++, table_name)
      bindString(parameterIndex++, row_id)
    }

    override fun toString(): String = "Sync.sq:clashesForRow"
  }

  /**
   * Listens on field_clashes and re-binds its id on each run.
   */
  private inner class ClashExistsQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("field_clashes", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("field_clashes", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1823422304, """SELECT COUNT(*) FROM field_clashes WHERE id = ?""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "Sync.sq:clashExists"
  }
}
