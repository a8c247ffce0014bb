/*
 * Holds one completed service entry for an asset, with an optional task, meter reading, cost in
 * minor units and component.
 */
package au.solraro.assetlog.data

import kotlinx.datetime.LocalDate
import kotlin.time.Instant

data class ServiceRecord(
    val id: String,
    val assetId: String,
    val taskId: String?,
    val title: String,
    val completedOn: LocalDate,
    val meterReadingId: String?,
    val costMinor: Long?,
    val currencyCode: String,
    val performedBy: String?,
    val notes: String?,
    val createdAt: Instant,
    val componentId: String? = null,
)
