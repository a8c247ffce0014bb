package au.solraro.assetlog.scan

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Currency conversion for a scan's estimate, so the figure reads in THIS asset's currency.
 *
 * A converted number is never presented as if it had appeared on a source page: the conversion
 * is noted on the price basis. The rate comes from Frankfurter (ECB rates); the request names
 * only the two currency codes.
 */
object CurrencyConversion {

    private const val HOST = "https://api.frankfurter.app"

    /** Where rates are fetched: [HOST], unless a run points it at a local stand-in. */
    var host: String = HOST

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Whether [scan]'s estimate has to be converted to display in [currency] - it has a price and
     * its currency is a different (known) code than the asset's.
     */
    fun needed(scan: AssetScan, currency: String): Boolean =
        scan.hasPrice && scan.currency != null && scan.currency != currency

    /**
     * The source code whose rate should be fetched, or null when no fetch is needed.
     */
    fun currencyToConvert(outcome: ScanOutcome, currency: String): String? {
        // A scan that did not succeed has no estimate, so no rate is fetched.
        val scan = (outcome as? ScanSucceeded)?.scan ?: return null
        return if (needed(scan, currency)) scan.currency else null
    }

    /**
     * [outcome] with its estimate converted to [to] at [rate] - unchanged for anything but a
     * successful scan.
     */
    fun converted(outcome: ScanOutcome, to: String, rate: ExchangeRate): ScanOutcome =
        if (outcome is ScanSucceeded) ScanSucceeded(convert(outcome.scan, to, rate)) else outcome

    /**
     * The Frankfurter endpoint for a single rate. Throws on anything but two ISO 4217 codes, so a
     * malformed code never becomes part of the URL.
     */
    fun rateUrl(from: String, to: String): String {
        // Codes are exactly three upper-case letters, so "usd" throws here rather than reaching
        // the query string.
        require(isCode(from) && isCode(to)) { "ISO 4217 codes expected" }
        return "$host/latest?from=$from&to=$to"
    }

    /**
     * Reads the one needed rate out of a Frankfurter response, or null when it can't be read.
     */
    fun parseRate(body: String, to: String): ExchangeRate? {
        // runCatching turns malformed JSON or a non-object root into null instead of an exception.
        return runCatching {
            val root = json.parseToJsonElement(body).jsonObject
            // A missing "rates" object, a missing target code or a non-numeric value returns null
            // from parseRate.
            val value = root["rates"]?.jsonObject?.get(to)?.jsonPrimitive?.doubleOrNull
                ?: return null
            // A zero, negative, NaN or infinite rate would produce a meaningless price when
            // multiplied, so it is rejected.
            if (!value.isFinite() || value <= 0.0) return null
            ExchangeRate(
                value = value,
                date = root["date"]?.jsonPrimitive?.content,
            )
        }.getOrNull()
    }

    /**
     * [scan] with its estimate converted to [to] at [rate], and the conversion noted on the basis.
     *
     * Whole numbers, like the original figures, and the source-currency price is kept on the basis
     * line so the owner can see what the figure started from. Everything else is left as it was.
     */
    fun convert(scan: AssetScan, to: String, rate: ExchangeRate): AssetScan {
        // Without a source currency there is nothing to convert from, and the scan is returned as
        // it was.
        val from = scan.currency ?: return scan
        // distinct collapses an equal low and high, so 1200 and 1200 read as "1200" rather than
        // "1200–1200".
        val original = listOfNotNull(scan.priceLow, scan.priceHigh)
            .distinct()
            .joinToString("–") { whole(it) }
        val note = "Converted from $from $original at 1 $from = ${rate.value} $to" +
            (rate.date?.let { " (ECB rate, $it)" } ?: " (ECB rate)") + "."
        // Math.rint rounds halves to even. For example, 1000 at a rate of 1.52 gives 1520, and
        // 822.5 gives 822.
        return scan.copy(
            priceLow = scan.priceLow?.let { Math.rint(it * rate.value) },
            priceHigh = scan.priceHigh?.let { Math.rint(it * rate.value) },
            currency = to,
            priceBasis = listOfNotNull(scan.priceBasis, note).joinToString(" "),
        )
    }

    /** [value] rounded to the nearest whole number, without decimals. */
    private fun whole(value: Double): String = Math.rint(value).toLong().toString()

    private fun isCode(code: String): Boolean =
        code.length == 3 && code.all { it in 'A'..'Z' }
}
