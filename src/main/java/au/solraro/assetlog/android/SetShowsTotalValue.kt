/*
 * Writes the total-value setting and returns a failure as a Result.
 */
package au.solraro.assetlog.android

import au.solraro.assetlog.data.AssetlogStore

internal fun setShowsTotalValue(
    store: AssetlogStore,
    on: Boolean,
): Result<Unit> = runCatching { store.settings.setShowsTotalValue(on) }
