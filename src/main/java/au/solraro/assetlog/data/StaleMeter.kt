package au.solraro.assetlog.data

import kotlin.time.Instant

/** An (asset, meter) pair with when that meter was last read, or null if never. */
data class StaleMeter(
    val asset: Asset,
    val meter: Meter,
    val lastReadingAt: Instant?,
)
