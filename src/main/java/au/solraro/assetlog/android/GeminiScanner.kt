package au.solraro.assetlog.android

import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.PhotoKind
import au.solraro.assetlog.scan.CurrencyConversion
import au.solraro.assetlog.scan.GeminiScan
import au.solraro.assetlog.scan.ScanFailed
import au.solraro.assetlog.scan.ScanFailure
import au.solraro.assetlog.scan.ScanImage
import au.solraro.assetlog.scan.ScanOutcome
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/**
 * Sends scans to Gemini: with the user's own key straight to the Interactions API, without one
 * through the app's free-scan proxy, which counts this device's free scans. Blocking: call it off
 * the main thread. Failures come back as [ScanFailed] values.
 */
object GeminiScanner {

    /** A valuation scan of a stored asset: its asset and spec-plate photos, and what the owner entered. */
    fun scan(store: AssetlogStore, assetId: String, keys: GeminiKeyStore): ScanOutcome {
        val asset = store.assets.get(assetId) ?: return ScanFailed(ScanFailure.SERVICE, "Asset not found")
        val images = listOf(PhotoKind.ASSET, PhotoKind.SPEC_PLATE).mapNotNull { kind ->
            store.photos.photo(assetId, kind)?.let { ScanImage(base64(it), kind == PhotoKind.SPEC_PLATE) }
        }
        return send(store, keys, images, asset)
    }

    /** Identifies what a label photo shows, for the add form; null when no AI can be asked. */
    fun identify(store: AssetlogStore, keys: GeminiKeyStore, jpeg: ByteArray): ScanOutcome? {
        if (keys.get() == null && !GeminiScan.freeScansAvailable) return null
        return send(store, keys, listOf(ScanImage(base64(jpeg), isSpecPlate = true)), null)
    }

    private fun send(store: AssetlogStore, keys: GeminiKeyStore, images: List<ScanImage>, asset: Asset?): ScanOutcome {
        val currency = store.settings.currency()
        val body = GeminiScan.requestBody(images, asset, currency.code, currency.region).toByteArray()
        val key = keys.get()
        val connection = URL(if (key != null) GeminiScan.endpoint else GeminiScan.freeScanUrl)
            .openConnection() as HttpURLConnection
        val outcome = try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            // The model searches the web before it answers, which can take a while.
            connection.readTimeout = 120_000
            connection.doOutput = true
            // Streamed with its length, so a dropped connection is never silently sent again (a
            // second free scan).
            connection.setFixedLengthStreamingMode(body.size)
            connection.setRequestProperty("Content-Type", "application/json")
            if (key != null) {
                connection.setRequestProperty(GeminiScan.API_KEY_HEADER, key)
            } else {
                connection.setRequestProperty(GeminiScan.DEVICE_HEADER, store.deviceId)
            }
            connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            GeminiScan.parse(status, stream?.bufferedReader()?.use { it.readText() }.orEmpty(), asset)
        } catch (e: IOException) {
            ScanFailed(ScanFailure.SERVICE, e.message ?: "Could not reach the scan service")
        } finally {
            connection.disconnect()
        }
        // An estimate in another currency is converted when a rate is on file; the basis says so.
        val from = CurrencyConversion.currencyToConvert(outcome, currency.code) ?: return outcome
        val rate = store.rates.rate(from, currency.code) ?: return outcome
        return CurrencyConversion.converted(outcome, currency.code, rate)
    }

    private fun base64(jpeg: ByteArray): String = Base64.getEncoder().encodeToString(jpeg)
}
