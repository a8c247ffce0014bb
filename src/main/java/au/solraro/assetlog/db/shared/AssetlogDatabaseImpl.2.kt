package au.solraro.assetlog.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import au.solraro.assetlog.db.AssetlogDatabase
import kotlin.Unit
import kotlin.reflect.KClass

/** The schema of [AssetlogDatabase], backed by the generated implementation. */
val KClass<AssetlogDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
    get() = AssetlogDatabaseImpl.Schema

/** Creates an [AssetlogDatabase] on the given [driver]. */
fun KClass<AssetlogDatabase>.newInstance(driver: SqlDriver): AssetlogDatabase =
    AssetlogDatabaseImpl(driver)
