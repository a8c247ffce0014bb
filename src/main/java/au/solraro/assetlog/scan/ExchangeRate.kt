package au.solraro.assetlog.scan

/**
 * One fetched exchange rate: how many units of the target currency one unit of the source buys,
 * and the date it was published for, if known.
 */
data class ExchangeRate(val value: Double, val date: String?)
