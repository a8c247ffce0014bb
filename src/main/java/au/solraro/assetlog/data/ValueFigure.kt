package au.solraro.assetlog.data

/**
 * One displayable figure: the midpoint of a valuation's range, flagged approximate when the range is wide
 * or the figure was converted to the collector's currency.
 */
data class ValueFigure(val amount: Double, val currency: String, val isApproximate: Boolean)
