package au.solraro.assetlog.android

import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.Location

/** What a location page shows: the location (null while only a label names it), the whole tree and every asset. */
internal data class LocationPageData(
    val location: Location?,
    val locations: List<Location>,
    val assets: List<Asset>,
)
