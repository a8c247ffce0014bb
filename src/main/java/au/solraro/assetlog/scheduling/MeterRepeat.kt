package au.solraro.assetlog.scheduling

/**
 * How a meter-based trigger repeats.
 *
 * FROM_LAST_SERVICE: the next anchor is the reading at which the service was done.
 * ON_MULTIPLES: anchors sit on multiples of the interval, counted from zero.
 * FROM_FIRST_DUE: anchors sit on steps of the interval, counted from the first due
 * value, or from the anchor reading plus the interval when none is set.
 */
enum class MeterRepeat { FROM_LAST_SERVICE, ON_MULTIPLES, FROM_FIRST_DUE }
