package au.solraro.assetlog.data

import au.solraro.assetlog.core.GeoPoint

/** The editable fields of a location. */
data class LocationInput(
    val notes: String? = null,
    val address: String? = null,
    val coordinates: GeoPoint? = null,
    val parentPath: String? = null,
    val accessNotes: String? = null,
    val contactName: String? = null,
    val contactPhone: String? = null,
    /** A new name for the location. */
    val name: String? = null,
)
