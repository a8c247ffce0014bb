package au.solraro.assetlog.data

import au.solraro.assetlog.core.GeoPoint

/** A location in the navigable path tree. */
data class Location(
    val id: String,
    val shortCode: String,
    val name: String,
    val path: String,
    val parentId: String?,
    val parentPath: String?,
    val notes: String?,
    val address: String?,
    val coordinates: GeoPoint?,
    /** How to get access to the place. */
    val accessNotes: String?,
    /** On-site contact. */
    val contactName: String?,
    val contactPhone: String?,
) {
    /** The editable fields as currently held, without a new name. */
    fun toInput() = LocationInput(
        notes = notes,
        address = address,
        coordinates = coordinates,
        parentPath = parentPath,
        accessNotes = accessNotes,
        contactName = contactName,
        contactPhone = contactPhone,
    )

    /** Whether anything beyond the path is known about the place. */
    val hasDetails: Boolean
        get() = listOf(notes, address, accessNotes, contactName, contactPhone).any { it != null } ||
            coordinates != null
}
