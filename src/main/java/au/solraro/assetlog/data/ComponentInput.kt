/*
 * Holds a component's fields without id or assetId; only name lacks a default.
 */
package au.solraro.assetlog.data

import kotlinx.datetime.LocalDate

data class ComponentInput(
    val name: String,
    val partNumber: String? = null,
    val installedOn: LocalDate? = null,
    val notes: String? = null,
)
