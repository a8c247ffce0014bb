/*
 * One reading row: its text, ISO record date, optional note and numeric value.
 */
package au.solraro.assetlog.data

data class ReadingRow(val id: String, val readingText: String, val recordedOnIso: String, val note: String?, val value: Double)
