package au.solraro.assetlog.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import kotlinx.coroutines.launch

/**
 * testTagsAsResourceId is experimental Compose UI API, so the opt-in is required for this function
 * to compile.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun AssetsApp() {
    // Import work is launched in this remembered scope, so it outlives a single click handler and
    // is cancelled once AssetsApp leaves composition.
    val scope = rememberCoroutineScope()

    // Consuming the padding after applying it stops nested screens from adding the same window
    // insets a second time.
    Scaffold { padding ->
        Box(Modifier.padding(padding).consumeWindowInsets(padding)) {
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
                        assets = assets,
                        savedLocations = savedLocations,
                        selectedLocation = listLocation,
                        onLocationChange = { listLocation = it },
                        onAddLocation = { locationPage = it },
                        revision = revision,
                        totalAlwaysShown = totalAlwaysShown || totalRevealed,
                        onToggleTotalReveal = {
                            val nextReveal = totalReveals + 1
                            totalReveals = nextReveal
                        },
                        loadAssets = { store.assets.getByLocation(it) },
                        loadSavedLocations = { store.assets.savedLocations() },
                        loadRevision = { store.assetList.observeRevision() },
                        onOpenAsset = {
                            detailId = it
                            page = null
                            atService = false
                        },
                        onImportAssets =
                            {
                                scope.launch { purchaseAction(store, entitlement, blockedBy, formFor) }
                            },
                        onOpenSettings = { showSettings = true },
                    ) {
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
}
