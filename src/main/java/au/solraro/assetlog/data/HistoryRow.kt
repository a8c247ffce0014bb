/*
 * Pairs one service record with its history-row display text; the completion date text is
 * recomputed from the record on every read.
 */
package au.solraro.assetlog.data

import au.solraro.assetlog.core.Timestamps

data class HistoryRow(
    val record: ServiceRecord,
    val componentName: String?,
    val readingText: String?,
    val costText: String?,
    val pageCount: Int,
) {
    val completedOnIso: String get() = Timestamps.formatDate(record.completedOn)

}
