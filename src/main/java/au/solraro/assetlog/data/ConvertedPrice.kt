package au.solraro.assetlog.data

import au.solraro.assetlog.scan.ExchangeRate

/**
 * A price range expressed in [currency], converted from [fromCurrency] with [rate].
 * Either end of the range may be null.
 */
data class ConvertedPrice(
    val low: Double?,
    val high: Double?,
    val currency: String,
    val fromCurrency: String,
    val rate: ExchangeRate,
)
