/*
 * Lists the supported currencies with their display details.
 */
package au.solraro.assetlog.data

/** A currency with its code, region and symbol. */
enum class LocalCurrency(val code: String, val region: String, val symbol: String) {
    AUD("AUD", "Australia", "$"),
    NZD("NZD", "New Zealand", "$"),
    USD("USD", "the United States", "$"),
    CAD("CAD", "Canada", "$"),
    GBP("GBP", "the United Kingdom", "£"),
    EUR("EUR", "the euro area", "€"),
    SGD("SGD", "Singapore", "$"),
    ZAR("ZAR", "South Africa", "R"),
    ;

    /**
     * AUD gives "AUD (Australia)", and USD gives "USD (United States)" because a leading "the " is
     * dropped.
     */
    val label: String get() = "$code (${region.removePrefix("the ")})"
}
