package au.solraro.assetlog.android

/** What a task schedules and tracks by. */
enum class ScheduleBy { DATE, USE, BOTH }
