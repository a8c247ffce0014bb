/*
 * Writes the distance unit to the servicing store and discards any exception.
 */
package au.solraro.assetlog.android

import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.MeterUnit

internal fun setDistanceUnit(store: AssetlogStore, unit: MeterUnit) {
  runCatching { store.servicing.setDistanceUnit(unit) }
}
