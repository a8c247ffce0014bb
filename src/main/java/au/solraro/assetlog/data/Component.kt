package au.solraro.assetlog.data

import kotlinx.datetime.LocalDate

/** A component of an asset. */
data class Component(
    val id: String,
    val assetId: String,
    val name: String,
    val partNumber: String?,
    val installedOn: LocalDate?,
    val notes: String?,
)
