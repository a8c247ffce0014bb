/*
 * Lists four due states: OVERDUE, DUE_SOON, UPCOMING and UNKNOWN.
 */
package au.solraro.assetlog.scheduling

enum class DueStatus { OVERDUE, DUE_SOON, UPCOMING, UNKNOWN }
