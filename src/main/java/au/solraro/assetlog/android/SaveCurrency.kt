package au.solraro.assetlog.android

import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.LocalCurrency
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Persists the preferred currency off the main thread; a failure is ignored. */
internal suspend fun saveCurrency(store: AssetlogStore, currency: LocalCurrency) =
    withContext(Dispatchers.IO) { setCurrency(store, currency) }
