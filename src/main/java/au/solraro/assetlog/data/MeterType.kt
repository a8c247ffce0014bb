package au.solraro.assetlog.data

/** The kind of quantity a meter measures. */
enum class MeterType { HOURS, DISTANCE }
