/*
 * Saves the total-value setting on the IO dispatcher, then calls onChanged.
 */
package au.solraro.assetlog.android

import au.solraro.assetlog.data.AssetlogStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveShowsTotalValue(
    store: AssetlogStore,
    on: Boolean,
    onChanged: () -> Unit,
) {
  withContext(Dispatchers.IO) { setShowsTotalValue(store, on) }
  // This runs on the caller's context after the write, even when the write failed.
  onChanged()
}
