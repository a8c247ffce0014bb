package au.solraro.assetlog.android

import au.solraro.assetlog.data.AssetlogStore

/** Refresh the exchange rates held in the store. */
internal suspend fun assetsAppRefreshRates(
    rates: ExchangeRateFetcher,
    store: AssetlogStore,
): Boolean = rates.refresh(store)
