package au.solraro.assetlog.android

/** What a stroke schedules and tracks by. */
enum class ScheduleBy { DATE, USE, BOTH }
