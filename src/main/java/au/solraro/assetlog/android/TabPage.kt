package au.solraro.assetlog.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import au.solraro.assetlog.billing.AddCheck
import au.solraro.assetlog.billing.Entitlement
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Location
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The tabbed page of the root AssetsApp(store): what is due, or the asset list. It takes the
 * root's state objects and writes them as the root would.
 *
 * testTagsAsResourceId is experimental Compose UI API, so the opt-in is required for this function
 * to compile.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun TabPage(
    store: AssetlogStore,
    detailIdState: MutableState<String?>,
    pageState: MutableState<AssetPage?>,
    atServiceState: MutableState<Boolean>,
    showSettingsState: MutableState<Boolean>,
    listLocationState: MutableState<String?>,
    locationPageState: MutableState<String?>,
    // Add-asset work is launched in the root's remembered scope, so it outlives a single click
    // handler and is cancelled once AssetsApp leaves composition.
    scope: CoroutineScope,
    entitlement: Entitlement,
    formFor: MutableState<String?>,
    tabState: MutableState<Tab>,
    revision: Int,
    assetsState: State<List<Asset>?>,
    savedLocations: List<Location>,
    totalAlwaysShown: Boolean,
    totalRevealed: Boolean,
    totalRevealsState: MutableIntState,
    blockedBy: MutableState<AddCheck?>,
    pad: PaddingValues,
) {
    var detailId by detailIdState
    var page by pageState
    var atService by atServiceState
    var showSettings by showSettingsState
    var listLocation by listLocationState
    var locationPage by locationPageState
    val tab by tabState
    val assets by assetsState
    var totalReveals by totalRevealsState

    // Consuming the root Scaffold's padding after applying it stops nested screens from adding
    // the same window insets a second time.
    Box(Modifier.padding(pad).consumeWindowInsets(pad)) {
        when (tab) {
            // Logging an action opens the same detail as onOpen, but starts it in service
            // mode.
            Tab.DUE ->
                DueScreen(
                    store = store,
                    revision = revision,
                    // Opening an asset clears any sub-page and leaves service mode.
                    onOpen = {
                        detailId = it
                        page = null
                        atService = false
                    },
                    onLogAction =
                        {
                            detailId = it
                            page = null
                            atService = true
                        },
                    onOpenSettings = { showSettings = true },
                )

            // Tapping the total only bumps the reveal counter; the list is shown the total
            // when it is always shown or already revealed.
            Tab.ASSETS -> {
                AssetListScreen(
                    store = store,
                    assets = assets,
                    savedLocations = savedLocations,
                    selectedLocation = listLocation,
                    onLocationChange = { listLocation = it },
                    onAddLocation = { locationPage = it },
                    revision = revision,
                    totalAlwaysShown = totalAlwaysShown || totalRevealed,
                    onToggleTotalReveal = {
                        totalReveals++
                    },
                    onOpenAsset = {
                        detailId = it
                        page = null
                        atService = false
                    },
                    onAddAsset =
                        {
                            scope.launch { openNewAssetForm(store, entitlement, blockedBy, formFor) }
                        },
                    onOpenSettings = { showSettings = true },
                ) {
                    cameraSearchSlot(
                        store, detailIdState, pageState, atServiceState, listLocationState, locationPageState,
                        showSettingsState, formFor, tabState, assetsState,
                    )
                    Box(
                        Modifier
                            .semantics {
                                contentDescription = "guard-host"
                                // Exposes the test tag as a resource id so UI Automator can
                                // find this box; the description carries the same name for
                                // accessibility queries.
                                testTagsAsResourceId = true
                            }
                            .testTag("guard-host"),
                    )
                }
            }
        }
    }
}
