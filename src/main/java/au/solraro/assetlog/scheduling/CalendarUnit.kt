/*
 * Lists the units a calendar trigger's interval can be counted in.
 */
package au.solraro.assetlog.scheduling

enum class CalendarUnit { DAY, WEEK, MONTH, YEAR }
