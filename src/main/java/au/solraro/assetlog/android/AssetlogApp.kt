package au.solraro.assetlog.android

import android.app.Application
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.db.AssetlogDatabase

/**
 * One driver for the whole app; the store is opened lazily on first use.
 */
class AssetlogApp : Application() {

    /**
     * The default lazy is synchronized, so concurrent first uses still build just one driver and
     * store, and nothing opens at startup.
     */
    val store: AssetlogStore by lazy {
        AssetlogStore(
            AndroidSqliteDriver(AssetlogDatabase.Schema, this, DATABASE_NAME)
        )
    }

    override fun onCreate() {
        super.onCreate()
        Reminders.schedule(this)
    }

    private companion object {
        const val DATABASE_NAME = "assetlog.db"
    }
}
