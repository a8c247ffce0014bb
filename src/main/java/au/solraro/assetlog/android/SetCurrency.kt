/*
 * Writes the currency to settings and throws nothing, because any exception is discarded.
 */
package au.solraro.assetlog.android

import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.LocalCurrency

internal fun setCurrency(store: AssetlogStore, currency: LocalCurrency) {
  runCatching { store.settings.setCurrency(currency) }
}
