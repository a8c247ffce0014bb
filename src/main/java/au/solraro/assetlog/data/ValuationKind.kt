package au.solraro.assetlog.data

/** How a valuation came to exist. */
enum class ValuationKind { AI, MANUAL }
