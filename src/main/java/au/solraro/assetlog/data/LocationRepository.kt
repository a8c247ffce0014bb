package au.solraro.assetlog.data

import au.solraro.assetlog.core.GeoPoint
import au.solraro.assetlog.db.Locations

internal fun Locations.toModel(path: String, parentId: String?, parentPath: String?): Location {
    // Copied to locals so the null checks below smart-cast them.
    val lat = latitude
    val lon = longitude
    return Location(
        id = id,
        shortCode = short_code,
        name = name,
        path = path,
        parentId = parentId,
        parentPath = parentPath,
        notes = notes,
        address = address,
        coordinates = if (lat == null || lon == null) {
            null
        } else {
            // A stored pair that GeoPoint rejects leaves coordinates null instead of failing the
            // whole row.
            runCatching { GeoPoint(lat, lon) }.getOrNull()
        },
        accessNotes = access_notes,
        contactName = contact_name,
        contactPhone = contact_phone,
    )
}
