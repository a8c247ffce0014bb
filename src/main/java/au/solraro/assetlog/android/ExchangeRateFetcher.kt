package au.solraro.assetlog.android

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.ConvertedPrice
import au.solraro.assetlog.data.ValueFigure
import au.solraro.assetlog.scan.CurrencyConversion
import au.solraro.assetlog.scan.ExchangeRate
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetches the rate from each wanted currency to the user's default currency;
// a pair is not fetched again once its rate has been saved.
//
// Returns true only when something was written.
internal class ExchangeRateFetcher {
    /** Pairs whose rate has been saved by this fetcher. */
    private val fetched = mutableSetOf<String>()

    fun refresh(store: AssetlogStore): Boolean {
        // Without a home currency there is nothing to convert to, so nothing is fetched. A failure
        // reading it counts the same.
        val home = runCatching { store.settings.currency().code }.getOrNull() ?: return false
        val wanted = runCatching { store.rates.wanted() }
            .onFailure { Log.e(TAG, "Could not list currencies", it) }
            .getOrDefault(emptyList())
        var saved = false
        wanted.forEach { from ->
            val key = "$from>$home"
            if (key !in fetched) {
                // fetchPair comes first so every pair is still tried after one has saved; `saved
                // || fetchPair` would skip the rest.
                saved = fetchPair(store, from, home) || saved
            }
        }
        return saved
    }

    private fun fetchPair(store: AssetlogStore, from: String, home: String): Boolean {
        val rate = (URL(CurrencyConversion.rateUrl(from, home)).openConnection() as HttpURLConnection)
            .getBody { CurrencyConversion.parseRate(it, home) }
            ?: return false
        return runCatching { store.rates.save(from, home, rate) }
            .onSuccess { fetched += "$from>$home" }
            .isSuccess
    }

    private fun HttpURLConnection.getBody(extract: (String) -> ExchangeRate?): ExchangeRate? = try {
        // Both are set before responseCode, which opens the connection.
        connectTimeout = 10_000
        readTimeout = 10_000
        if (responseCode != 200) {
            null
        } else {
            val text = inputStream.bufferedReader().use { it.readText() }
            extract(text)
        }
    } catch (e: IOException) {
        Log.w(TAG, "Could not fetch the exchange rate", e)
        null
    } finally {
        // Runs on every path, including when extract throws something other than IOException.
        disconnect()
    }
    companion object {
        private const val TAG = "assetlog"
    }
}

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
