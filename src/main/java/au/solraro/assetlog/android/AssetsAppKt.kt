package au.solraro.assetlog.android

import androidx.activity.compose.BackHandler
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import au.solraro.assetlog.billing.AddCheck
import au.solraro.assetlog.billing.Entitlement
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetFilter
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Location
import au.solraro.assetlog.scan.FormFields
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Form key meaning a brand-new, unsaved asset. */
private const val NEW_ASSET = ""

/** How long the total stays revealed after a reveal. */
private const val TOTAL_REVEAL_MILLIS = 30_000L

@Composable
fun AssetsApp(store: AssetlogStore) {
    var detailId by rememberSaveable { mutableStateOf<String?>(null) }
    var page by rememberSaveable { mutableStateOf<AssetPage?>(null) }
    var atService by rememberSaveable { mutableStateOf(false) }
    var formFor by rememberSaveable { mutableStateOf<String?>(null) } // a key, or NEW_ASSET
    var showSettings by rememberSaveable { mutableStateOf(false) }
    var locationPage by rememberSaveable { mutableStateOf<String?>(null) }
    var listLocation by rememberSaveable { mutableStateOf<String?>(null) }
    var tab by rememberSaveable { mutableStateOf(Tab.ASSETS) }

    val context = LocalContext.current
    val keys = remember { GeminiKeyStore(context.applicationContext) }
    // Bumped by the onChanged callbacks; re-reads the store so the lists/detail refresh.
    var revision by remember { mutableIntStateOf(0) }
    // Shows "AUD" until the stored currency has been read.
    val currency by produceState(initialValue = "AUD", revision) { value = withContext(Dispatchers.IO) { store.currency() } }
    val totalAlwaysShown by produceState(initialValue = false, revision) { value = withContext(Dispatchers.IO) { store.totalAlwaysShown() } }
    // Each reveal keeps the total shown for TOTAL_REVEAL_MILLIS, then hides it again.
    var totalReveals by remember { mutableIntStateOf(0) }
    var totalRevealed by remember { mutableStateOf(false) }
    // Keying on the counter restarts the effect on every reveal, cancelling the pending delay, so
    // the window always runs the full 30 seconds from the latest reveal; the initial 0 does
    // nothing.
    LaunchedEffect(totalReveals) {
        if (totalReveals > 0) {
            totalRevealed = true
            delay(TOTAL_REVEAL_MILLIS)
            totalRevealed = false
        }
    }

    // Refreshes exchange rates when the currency or the data changes; a refresh that
    // reports a change bumps the revision so the values are re-read.
    val scope = rememberCoroutineScope()
    val rates = remember { ExchangeRateFetcher() }
    // Bumping the revision also restarts this effect, so it runs again until a refresh reports no
    // change.
    LaunchedEffect(currency, revision) {
        if (withContext(Dispatchers.IO) { rates.refresh(store) }) revision++
    }

    // There is no billing client here, so the starting entitlement applies.
    val billing: PlayBilling? = remember { null }
    val startingEntitlement = remember {
        Entitlement.starting(isTestBuild(context))
    }
    val live = billing?.entitlement?.collectAsState()
    // With billing null, live is null and the starting entitlement is used.
    val entitlement = live?.value ?: startingEntitlement
    LaunchedEffect(billing) { billing?.refresh() }

    var blockedBy by remember { mutableStateOf<AddCheck?>(null) }
    var showPlan by rememberSaveable { mutableStateOf(false) }
    // Null means not loaded yet, which differs from an empty list; readers fall back to an empty
    // list.
    val assets by produceState<List<Asset>?>(initialValue = null, revision) { value = withContext(Dispatchers.IO) { store.assets() } }
    val savedLocations by produceState(initialValue = emptyList<Location>(), revision) { value = withContext(Dispatchers.IO) { store.locations() } }

    // Back backs out one level at a time.
    BackHandler(enabled = showSettings && locationPage == null) { showSettings = false }
    BackHandler(enabled = formFor != null) { formFor = null }
    BackHandler(enabled = formFor == null && detailId != null && page == null) { detailId = null }
    BackHandler(enabled = formFor == null && page != null) { page = null }

    // Leaves every other screen and shows the asset list at the given location.
    fun showAssetsAt(key: String) {
        // Clears every state that outranks the list in the branch order below, otherwise that
        // screen would stay on top.
        listLocation = key
        locationPage = null
        showSettings = false
        formFor = null
        detailId = null
        page = null
        tab = Tab.ASSETS
    }

    // Local copies of the delegated state let the branches below smart-cast them to non-null.
    val form = formFor
    val detail = detailId
    val location = locationPage
    // Branch order sets precedence: a location page hides settings, settings hides the form, the
    // form hides the detail, and the tabbed list shows only when none of them is set.
    when {
        location != null -> {
            LocationScreen(
                store = store,
                locationKey = location,
                revision = revision,
                onChanged = { revision++ },
                onUseInList = { key ->
                    if (listLocation == location) listLocation = key
                    locationPage = key
                },
                onRevealAssetsAt = ::showAssetsAt,
                onBack = { locationPage = null },
            )
        }
        showSettings -> {
            SettingsScreen(
                store = store,
                keys = keys,
                onChanged = { revision++ },
                onViewPlan = { showPlan = true },
                onOpenAddress = ::showAssetsAt,
                onOpenRegister = { key -> showSettings = false; tab = Tab.ASSETS; detailId = key; page = null; atService = false },
                onBack = { showSettings = false },
            )
        }
        form != null -> {
            // A new asset never reads the store; an existing one reloads only when the form key
            // changes.
            val editing by produceState<Asset?>(initialValue = null, form) {
                value = if (form == NEW_ASSET) null else withContext(Dispatchers.IO) { store.assetFor(form) }
            }
            // Photo-derived fields are dropped whenever a different asset's form opens.
            var fromPhoto by remember(form) { mutableStateOf<FormFields?>(null) }
            // Wait for an existing asset to load before mounting the form.
            if (form == NEW_ASSET || editing != null) {
                AssetFormScreen(
                    existing = editing,
                    onDiscard = { formFor = null },
                    onSave = { input, finish ->
                        submitAssetForm(
                            scope, form, store, entitlement, { blockedBy = it }, fromPhoto,
                            { revision++ }, { listLocation = it }, savedLocations, { formFor = it }, { detailId = it }, { atService = it }, input, finish,
                        )
                    },
                    onSwitchPlan = { toggled ->
                        confirmSwitchPlan(scope, store, entitlement, { blockedBy = it }, form, { revision++ }, { formFor = it }, toggled)
                    },
                    onDelete = { deleteAssetAndClose(scope, store, form, { revision++ }, { formFor = it }, { detailId = it }) },
                    knownCategories = AssetFilter.categories(assets ?: emptyList()),
                    knownLocations = AssetFilter.locations(assets ?: emptyList(), savedLocations),
                    savedLocations = savedLocations,
                    photoSource = { hasPhoto -> screenFormContent(store, keys, form, { formFor = it }, { revision++ }, hasPhoto) },
                    fields = { fields, onChange ->
                        screenFormFields(store, keys, fromPhoto, { fromPhoto = it }, fields, onChange)
                    },
                )
            }
        }
        detail != null -> {
            // Reloads on every revision so edits from the subpages show here; the name is empty
            // until the asset loads.
            val asset by produceState<Asset?>(initialValue = null, detail, revision) { value = withContext(Dispatchers.IO) { store.asset(detail) } }
            val name = asset?.name ?: ""
            when (page) {
                null -> {
                    AssetDetailScreen(
                        asset = asset,
                        onBack = { detailId = null },
                        onEdit = { formFor = detail },
                        currentValue = currentValueText(store, detail, revision),
                        purchasePrice = purchasePriceText(store, asset, currency, revision),
                        onValuation = { page = AssetPage.VALUATION },
                        onOpenLocation = { key -> locationPage = key },
                        headerCenter = { screenDetailHeader(store, detail, revision) },
                        valueSection = { screenDetailValue(store, detail, revision) },
                        servicingSection = { screenDetailServicing(store, detail, { page = it }, revision) },
                        extraSection = { screenDetailExtra(store, detail, revision) },
                        hasLastServiced = atService,
                    )
                }
                AssetPage.SERVICING -> {
                    ServicingScreen(store, detail, name, revision, { revision++ }, { page = null })
                }
                AssetPage.VALUATION -> {
                    ValuationScreen(store, detail, name, revision, { revision++ }, { page = null })
                }
            }
        }
        else -> {
            Scaffold(bottomBar = { screenTabs(tab) { tab = it } }) { pad ->
                screenDetailPage(store, detailId, page, atService, showSettings, listLocation, locationPage, scope, entitlement, formFor, tab, revision, assets, savedLocations, totalAlwaysShown, totalRevealed, { totalReveals = it }, blockedBy, pad)
            }
        }
    }

    // Archived assets do not count toward the plan's active total.
    val activeCount = (assets ?: emptyList()).count { !it.isArchived }
    // Drawn after the screen so the dialog sits over whichever screen is showing; dismissing
    // clears the check.
    blockedBy?.let { check ->
        PlanDialog(activeCount, entitlement, check, billing, { blockedBy = null })
    }
    // Opened from settings with no check, so it just shows the plan.
    if (showPlan) PlanDialog(activeCount, entitlement, null, billing, { showPlan = false })
}
