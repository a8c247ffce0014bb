package au.solraro.assetlog.android

import android.util.Log
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.MeterRow

/**
 * Raw odometer readings in a photo's text [lines] — only for an asset that has an odometer meter.
 * Failures are logged and come back as no offer.
 */
internal suspend fun odometerOffer(
    store: AssetlogStore,
    asset: Asset,
    lines: List<String>,
): Pair<MeterRow, List<Double>>? = runCatching {
    // An asset without an odometer meter gives null, the same no-offer result as a failure.
    val meter = store.servicing.odometer(asset.id) ?: return@runCatching null
    // Readings are looked up by the meter's own id, not the asset's.
    meter to store.servicing.photoReadings(meter.meter.id, lines)
}.onFailure { Log.e("assetlog", "Odometer lookup failed", it) }.getOrNull()
