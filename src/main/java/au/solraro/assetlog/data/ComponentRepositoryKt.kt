@file:JvmName("ComponentRepositoryKt")

package au.solraro.assetlog.data

import au.solraro.assetlog.core.Timestamps
import au.solraro.assetlog.db.Asset_components

/**
 * A null installed_on stays null; otherwise the stored date text is parsed back.
 */
fun Asset_components.toModel() = Component(
    id = id,
    assetId = asset_id,
    name = name,
    partNumber = part_number,
    installedOn = installed_on?.let(Timestamps::parseDate),
    notes = notes,
)
