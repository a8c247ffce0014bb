/*
 * Holds bookkeeping statements: a key-value table app_meta, a change_log read back in hlc order, a
 * retired_codes table, and a check of whether a short code is taken anywhere. Each write notifies
 * the table it touched, and each read listens on the tables it reads. So changesSince re-runs
 * after insertChange, and getMeta after putMeta. codeInUse re-runs after any write that notifies
 * assets, locations, retired_codes or unassigned_tags.
 */
package au.solraro.assetlog.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class MetaQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * A key with no row gives an empty result rather than an error. A stored value is asserted
   * non-null.
   */
  public fun getMeta(key: String): Query<String> = GetMetaQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Entries strictly after the given hlc, oldest first. HLC strings sort in clock order.
   */
  public fun <T : Any> changesSince(hlc: String, mapper: (
    hlc: String,
    device_id: String,
    table_name: String,
    row_id: String,
    op: String,
    changed_fields: String,
    member_id: String?,
  ) -> T): Query<T> = ChangesSinceQuery(hlc) { cursor ->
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
   * Passing the last hlc already handled resumes the feed without repeating it. With entries h1 <
   * h2 < h3, changesSince(h2) returns only h3.
   */
  public fun changesSince(hlc: String): Query<Change_log> = changesSince(hlc) { hlc_, device_id, table_name, row_id, op, changed_fields, member_id ->
    Change_log(
      hlc_,
      device_id,
      table_name,
      row_id,
      op,
      changed_fields,
      member_id
    )
  }

  /**
   * Counts every row holding the code, tombstoned ones included: short_code is unique in assets and
   * locations, and a retired or printed code is never handed out again.
   */
  public fun codeInUse(short_code: String): Query<Long> = CodeInUseQuery(short_code) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Replaces any value already stored under the key.
   */
  public fun putMeta(
    key: String,
    value_: String,
  ): QueryResult<Long> {
    // The notification goes to app_meta, the table GetMetaQuery listens on, so a watched key
    // re-reads its new value.
    val result = driver.execute(-1922739199, """INSERT OR REPLACE INTO app_meta(key, value) VALUES (?, ?)""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, key)
          bindString(parameterIndex++, value_)
        }
    notifyQueries(-1922739199) { emit ->
      emit("app_meta")
    }
    return result
  }

  /**
   * Records one change, and member_id is the only nullable field. Notifying change_log makes a
   * live changesSince query re-run and pick up the entry if its hlc is after that query's starting
   * point.
   */
  public fun insertChange(
    hlc: String,
    device_id: String,
    table_name: String,
    row_id: String,
    op: String,
    changed_fields: String,
    member_id: String?,
  ): QueryResult<Long> {
    val result = driver.execute(632145308, """
        |INSERT INTO change_log(hlc, device_id, table_name, row_id, op, changed_fields, member_id)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          var parameterIndex = 0
          bindString(parameterIndex++, hlc)
          bindString(parameterIndex++, device_id)
          bindString(parameterIndex++, table_name)
          bindString(parameterIndex++, row_id)
          bindString(parameterIndex++, op)
          bindString(parameterIndex++, changed_fields)
          bindString(parameterIndex++, member_id)
        }
    notifyQueries(632145308) { emit ->
      emit("change_log")
    }
    return result
  }

  /**
   * Once a code is in retired_codes, codeInUse counts it, so the code stays taken even when no
   * asset or location holds it.
   */
  public fun insertRetiredCode(
    short_code: String,
    retired_at: String,
    updated_hlc: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1256736054, """INSERT INTO retired_codes(short_code, retired_at, updated_hlc) VALUES (?, ?, ?)""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, short_code)
          bindString(parameterIndex++, retired_at)
          bindString(parameterIndex++, updated_hlc)
        }
    notifyQueries(-1256736054) { emit ->
      emit("retired_codes")
    }
    return result
  }

  private inner class GetMetaQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("app_meta", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("app_meta", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1778404152, """SELECT value FROM app_meta WHERE key = ?""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, key)
    }

    override fun toString(): String = "Meta.sq:getMeta"
  }

  private inner class ChangesSinceQuery<out T : Any>(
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
        driver.executeQuery(1140823050, """SELECT change_log.hlc, change_log.device_id, change_log.table_name, change_log.row_id, change_log.op, change_log.changed_fields, change_log.member_id FROM change_log WHERE hlc > ? ORDER BY hlc""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, hlc)
    }

    override fun toString(): String = "Meta.sq:changesSince"
  }

  private inner class CodeInUseQuery<out T : Any>(
    public val short_code: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      // Listening on all four tables the sum reads means a write that notifies any one of them
      // re-runs the check.
      driver.addListener("assets", "locations", "retired_codes", "unassigned_tags", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("assets", "locations", "retired_codes", "unassigned_tags", listener = listener)
    }

    /**
     * Sums four separate counts, so any nonzero result means the code is taken. For example, a
     * code on one tombstoned asset and also in retired_codes gives 1 + 0 + 1 + 0 = 2.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1415391422, """
    |SELECT (SELECT COUNT(*) FROM assets WHERE short_code = ?)
    |  + (SELECT COUNT(*) FROM locations WHERE short_code = ?)
    |  + (SELECT COUNT(*) FROM retired_codes WHERE short_code = ?)
    |  + (SELECT COUNT(*) FROM unassigned_tags WHERE short_code = ?)
    """.trimMargin(), mapper, 4) {
      // The same code is bound four times, once for each subquery's placeholder, in the order the
      // subqueries appear.
      var parameterIndex = 0
      bindString(parameterIndex++, short_code)
      bindString(parameterIndex++, short_code)
      bindString(parameterIndex++, short_code)
      bindString(parameterIndex++, short_code)
    }

    override fun toString(): String = "Meta.sq:codeInUse"
  }
}
