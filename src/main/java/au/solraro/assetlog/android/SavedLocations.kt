package au.solraro.assetlog.android

import android.util.Log

import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Location

/**
 * The saved locations, or empty when the store cannot read.
 *
 * The failure is logged rather than ignored.
 */
internal suspend fun savedLocations(store: AssetlogStore): List<Location> {
  val result = runCatching { store.locations.list() }
  // Logged before the fallback, so a failed read and a truly empty list differ in logs.
  result.exceptionOrNull()?.let { Log.e("assetlog", "Could not load locations", it) }
  return result.getOrElse { emptyList() }
}
