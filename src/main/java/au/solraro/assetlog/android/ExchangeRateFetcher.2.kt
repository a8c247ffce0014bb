package au.solraro.assetlog.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.ConvertedPrice
import au.solraro.assetlog.data.ValueFigure
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A low/high band in [currency], converted into the settings currency off the main thread and
 * shown prefixed with "≈". Null while the conversion is pending or when it fails.
 */
@Composable
internal fun convertedText(
    store: AssetlogStore,
    low: Double?,
    high: Double?,
    currency: String,
    revision: Int,
): String? {
    // Revision is a key so that bumping it converts again even when the band and currency are
    // unchanged.
    val converted by produceState<ConvertedPrice?>(null, low, high, currency, revision) {
        value =
            withContext(Dispatchers.IO) {
                // Any failure becomes null, so nothing is shown rather than an error.
                runCatching { store.rates.inSettingsCurrency(low, high, currency) }.getOrNull()
            }
    }
    // The converted currency is passed for both currency arguments, since the result is already in
    // the settings currency.
    return converted?.let { valueText(it.low, it.high, it.currency, it.currency) }?.let { "≈ $it" }
}

/**
 * The asset's purchase price in its purchase currency, or in [settingsCurrency] when it has none,
 * prefixed with "≈" when the resulting [ValueFigure] is approximate.
 */
@Composable
internal fun purchasePriceText(
    store: AssetlogStore,
    asset: Asset?,
    settingsCurrency: String,
    revision: Int,
): String? {
    val price = asset?.purchasePrice
    val currency = asset?.purchaseCurrency ?: settingsCurrency
    val figure by
        produceState<ValueFigure?>(null, price, currency, revision) {
            // Without a purchase price no rate lookup runs and the figure stays null.
            value = price?.let {
                withContext(Dispatchers.IO) { runCatching { store.rates.figure(it, currency) }.getOrNull() }
            }
        }
    return figure?.let { shown ->
        valueText(shown.amount, null, shown.currency, settingsCurrency)?.let {
            // Only an approximate figure gets the "≈" prefix.
            if (shown.isApproximate) "≈ $it" else it
        }
    }
}
