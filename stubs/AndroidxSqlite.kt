// Stand-in for androidx.sqlite 2.5's driver interfaces (androidx.sqlite:sqlite), which no registry here
// serves in that version: just what src/main/java/androidx/sqlite/SQLite.kt calls.
package androidx.sqlite

/** An open connection to a database. */
interface SQLiteConnection : AutoCloseable {
    /** Compiles [sql] into a statement on this connection. */
    fun prepare(sql: String): SQLiteStatement
}

/** A compiled statement. */
interface SQLiteStatement : AutoCloseable {
    /** Runs the statement to its next row; false once it is done. */
    fun step(): Boolean
}
