package au.solraro.assetlog.android

import android.util.Log
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.scan.CurrencyConversion
import au.solraro.assetlog.scan.ExchangeRate
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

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
