package au.solraro.assetlog.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetlogStore

// Renders the camera search button and builds the callbacks it needs: a selection handler
// that opens the asset's detail and resets the page state, and a location handler that is
// remembered against its state inputs.
@Composable
private fun cameraSearchSlot(
    store: AssetlogStore,
    detailId: MutableState<String?>,
    page: MutableState<AssetPage?>,
    atService: MutableState<Boolean>,
    listLocation: MutableState<String?>,
    locationPage: MutableState<String?>,
    showSettings: MutableState<Boolean>,
    formFor: MutableState<Asset?>,
    tab: MutableState<Tab>,
    assets: State<List<Asset>?>,
) {
    val loaded = assets.value
    // Assets is null until loaded; the button then gets an empty list instead of waiting.
    val assetList = loaded ?: emptyList()
    // Keyed on the state holders rather than their values, so the same lambda survives
    // recompositions, and each call reads and writes the current values.
    val onSelect =
        remember(detailId, page, atService) {
            {
                // Leaves the tab and list location unchanged; only the detail, page and service
                // flag are set.
                assetId: String ->
                detailId.value = assetId
                page.value = null
                atService.value = false
            }
        }
    // Like onSelect, rebuilt only when one of these holders is replaced, not when their values
    // change.
    val openLocation: (String) -> Unit =
        remember(listLocation, locationPage, showSettings, formFor, detailId, page, tab) {
            assetsAppLocationHandler(listLocation, locationPage, showSettings, formFor, detailId, page, tab)
        }
    CameraSearchButton(store, assetList, onSelect, openLocation)
}

// Location handler: clears the presentation state and opens the location's list.
internal fun assetsAppLocationHandler(
    listLocation: MutableState<String?>,
    locationPage: MutableState<String?>,
    showSettings: MutableState<Boolean>,
    formFor: MutableState<Asset?>,
    detailId: MutableState<String?>,
    page: MutableState<AssetPage?>,
    tab: MutableState<Tab>,
): (String) -> Unit = {

                loc: String ->

                showSettings.value = false
                formFor.value = null
                detailId.value = null
                page.value = null
                locationPage.value = null
                listLocation.value = loc
                tab.value = Tab.ASSETS
            }
