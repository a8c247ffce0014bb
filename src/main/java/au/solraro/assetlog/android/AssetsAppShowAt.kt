/*
 * Turns seven screen-state holders into a single (String) -> Unit callback, so the "show assets at
 * a location" action can be passed around as a plain function value.
 */
package au.solraro.assetlog.android

import androidx.compose.runtime.MutableState

/** Show the asset list scoped to the given place. */
internal class AssetsAppShowAt(
    private val listLocation: MutableState<String?>,
    private val locationPage: MutableState<String?>,
    private val showSettings: MutableState<Boolean>,
    private val formFor: MutableState<String?>,
    private val detailId: MutableState<String?>,
    private val page: MutableState<AssetPage?>,
    private val tab: MutableState<Tab>,
) : (String) -> Unit {
    /**
     * Each call builds a new handler from the same holders and applies it to the location right
     * away.
     */
    override fun invoke(location: String) = showAssetsAtHandler(
        listLocation, locationPage, showSettings, formFor, detailId, page, tab,
    )(location)
}
