package au.solraro.assetlog.android

import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.MeterRow

// Where a camera search is: still matching, the matched assets, an odometer
// reading for an asset's meter, or a message to show instead.
internal sealed interface CameraSearchState {

    data object Matching : CameraSearchState

    /**
     * Carries the matched assets together with their text lines.
     */
    data class Matches(
        val assets: List<Asset>,
        val lines: List<String>,
    ) : CameraSearchState

    /**
     * Carries the readings for one asset's meter.
     */
    data class Odometer(
        val asset: Asset,
        val meter: MeterRow,
        val readings: List<Double>,
    ) : CameraSearchState

    data class Message(val text: String) : CameraSearchState
}
