package androidx.sqlite

/**
 * Prepares [sql] on this connection and steps the statement once, closing it afterwards.
 *
 * @param[sql] The SQL to execute.
 */
public fun SQLiteConnection.execSQL(sql: String) {
    // Only one step runs, so a query sees just its first row; `use` closes the statement even if
    // step throws.
    prepare(sql).use { it.step() }
}
