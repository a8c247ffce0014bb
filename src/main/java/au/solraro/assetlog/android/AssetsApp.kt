/*
 * Root screen of the asset log: every piece of navigation state lives in a saveable state object,
 * and a single `when` picks one screen from it in a fixed priority (location page, settings, asset
 * form, asset detail, then the tabbed page). An integer revision is the shared refresh signal. The
 * `produceState` loaders are keyed on it and re-read the store on the IO dispatcher, and handlers,
 * `write` and `onChanged` callbacks bump it after changing data. The root's state objects, not
 * their values, are handed to the helpers and the tab page, so those can change navigation after
 * suspending. Plan limits flow from the entitlement through `roomForOneMore` into `blockedBy`,
 * which raises a plan dialog.
 */
package au.solraro.assetlog.android

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.res.stringResource
import au.solraro.assetlog.billing.AddCheck
import au.solraro.assetlog.billing.AssetPlans
import au.solraro.assetlog.billing.Entitlement
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetFilter
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Location
import au.solraro.assetlog.scan.FormFields
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Form key meaning a brand-new, unsaved asset. */
internal const val NEW_ASSET = ""

/** How long the total stays revealed after a reveal. */
private const val TOTAL_REVEAL_MILLIS = 30_000L

/**
 * Entry composable. It owns all navigation and refresh state and is recomposed whenever any of it
 * changes; the store is only read or written off the main thread.
 */
@Composable
fun AssetsApp(store: AssetlogStore) {
    // Each state object is kept beside its delegate: the handlers and pages below take the object.
    val detailIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var detailId by detailIdState
    val pageState = rememberSaveable { mutableStateOf<AssetPage?>(null) }
    var page by pageState
    val atServiceState = rememberSaveable { mutableStateOf(false) }
    var atService by atServiceState
    val formForState = rememberSaveable { mutableStateOf<String?>(null) } // a key, or NEW_ASSET
    var formFor by formForState
    val showSettingsState = rememberSaveable { mutableStateOf(false) }
    var showSettings by showSettingsState
    val locationPageState = rememberSaveable { mutableStateOf<String?>(null) }
    var locationPage by locationPageState
    val listLocationState = rememberSaveable { mutableStateOf<String?>(null) }
    var listLocation by listLocationState
    // The app opens on the asset list, not the due tab.
    val tabState = rememberSaveable { mutableStateOf(Tab.ASSETS) }
    var tab by tabState

    val context = LocalContext.current
    // Built on the application context, so the remembered store does not hold on to the activity.
    val keys = remember { GeminiKeyStore(context.applicationContext) }
    // Bumped by the onChanged callbacks; re-reads the store so the lists/detail refresh.
    val revisionState = remember { mutableIntStateOf(0) }
    var revision by revisionState
    // Shows "AUD" until the first read finishes, and re-reads on every revision bump, so a
    // currency change in settings appears once settings reports a change.
    val currency by produceState(initialValue = "AUD", revision) { value = withContext(Dispatchers.IO) { currencyCode(store) } }
    val totalAlwaysShown by produceState(initialValue = false, revision) {
        value = withContext(Dispatchers.IO) { totalAlwaysShown(store) }
    }
    // Each reveal keeps the total shown for TOTAL_REVEAL_MILLIS, then hides it again.
    val totalRevealsState = remember { mutableIntStateOf(0) }
    var totalReveals by totalRevealsState
    var totalRevealed by remember { mutableStateOf(false) }
    // Keyed on the counter, so each reveal cancels the running delay and starts a fresh one.
    // Revealing at 0 s and again at 20 s hides the total at 50 s, not 30 s. The initial 0 does
    // nothing, so nothing is shown on first composition.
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
    // Bumping the revision restarts this same effect, so refreshes run again until one reports no
    // change; a currency change also triggers one.
    LaunchedEffect(currency, revision) {
        if (withContext(Dispatchers.IO) { rates.refresh(store) }) revision++
    }

    // Store purchases go through Play Billing only while AssetPlans.STORE_PURCHASES_ENABLED is on;
    // otherwise there is no billing client and the starting entitlement applies.
    val billing: PlayBilling? = remember {
        if (AssetPlans.STORE_PURCHASES_ENABLED) PlayBilling(context.applicationContext) else null
    }
    val startingEntitlement = remember {
        Entitlement.starting(isTestBuild(context))
    }
    // With billing, the entitlement follows the client's flow; without it, `live` is null and the
    // starting entitlement is used for the whole session.
    val live = billing?.entitlement?.collectAsState()
    val entitlement = live?.value ?: startingEntitlement
    // Keyed on the remembered client, so the refresh runs once per composition of the root, and
    // never when billing is null.
    LaunchedEffect(billing) { billing?.refresh() }

    // Held in plain `remember`, unlike `showPlan`, so a pending plan-limit dialog does not survive
    // activity recreation.
    val blockedByState = remember { mutableStateOf<AddCheck?>(null) }
    var blockedBy by blockedByState
    var showPlan by rememberSaveable { mutableStateOf(false) }
    // Null means not loaded yet, which is kept apart from an empty list; users of it fall back to
    // an empty list.
    val assetsState = produceState<List<Asset>?>(initialValue = null, revision) { value = withContext(Dispatchers.IO) { listAssets(store) } }
    val assets by assetsState
    val savedLocationsState = produceState(initialValue = emptyList<Location>(), revision) { value = withContext(Dispatchers.IO) { savedLocations(store) } }
    val savedLocations by savedLocationsState

    // Back backs out one level at a time.
    BackHandler(enabled = showSettings && locationPage == null) { showSettings = false }
    // Each condition matches the branch of the `when` below that would be visible, so one back
    // press closes only the top layer, e.g. a form opened from a detail returns to that detail.
    BackHandler(enabled = formFor != null) { formFor = null }
    BackHandler(enabled = formFor == null && detailId != null && page == null) { detailId = null }
    BackHandler(enabled = formFor == null && page != null) { page = null }

    // Leaves every other screen and shows the asset list at the given location.
    fun showAssetsAt(key: String) {
        // Clearing every overlay makes the `when` fall through to the tabbed page, and the list is
        // then filtered to `key`.
        listLocation = key
        locationPage = null
        showSettings = false
        formFor = null
        detailId = null
        page = null
        tab = Tab.ASSETS
    }

    // Delegated locals cannot be smart-cast, so plain copies let the branches use them as
    // non-null.
    val form = formFor
    val detail = detailId
    val location = locationPage
    // The order is the priority: a location page hides settings, settings hides a form, and a form
    // hides a detail.
    when {
        location != null -> {
            // When the location shown is also the list's filter, the filter follows it to the new
            // key, so the list is not left filtered on the old key.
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
            // Keyed on the form key only; a new asset resolves to null at once, without touching
            // the store.
            val editing by produceState<Asset?>(initialValue = null, form) {
                value = if (form == NEW_ASSET) null else withContext(Dispatchers.IO) { editingAsset(store, form) }
            }
            // Reset for each form key, so a photo fill from one form never carries into another.
            val fromPhotoState = remember(form) { mutableStateOf<FilledFromPhoto?>(null) }
            // Wait for an existing asset to load before mounting the form.
            if (form == NEW_ASSET || editing != null) {
                AssetFormScreen(
                    existing = editing,
                    onDiscard = { formFor = null },
                    onSave = { input, finish ->
                        scope.launch {
                            // Takes state objects rather than values, so after its suspending work
                            // it can close the form, open the detail or raise the plan dialog.
                            saveAsset(
                                form, finish, store, entitlement, blockedByState, input, fromPhotoState,
                                revisionState, listLocationState, savedLocationsState, formForState, detailIdState, atServiceState,
                            )
                        }
                    },
                    // Fire-and-forget: the coroutine runs in scope, so any change to blockedBy,
                    // revision or formFor lands later.
                    onSetArchived = { toggled ->
                        scope.launch { setAssetArchived(toggled, store, entitlement, blockedByState, form, revisionState, formForState) }
                    },
                    onDelete = { scope.launch { deleteAsset(store, form, revisionState, formForState, detailIdState) } },
                    knownCategories = AssetFilter.categories(assets ?: emptyList()),
                    knownLocations = AssetFilter.locations(assets ?: emptyList(), savedLocations),
                    savedLocations = savedLocations,
                    photoSource = { dirty -> FormScanButton(store, keys, form, formForState, revisionState, dirty) },
                    fields = { fields, onChange ->
                        FormPhotoFill(store, keys, fromPhotoState, fields, onChange)
                    },
                )
            }
        }
        detail != null -> {
            // Re-read on each revision, so edits made on the servicing or valuation pages show
            // when returning here.
            val asset by produceState<Asset?>(initialValue = null, detail, revision) { value = withContext(Dispatchers.IO) { findAsset(store, detail) } }
            // Empty while the asset is loading or not found, so the sub-pages always get a string.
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
                        headerCenter = { DetailHeader(store, detail, revisionState) },
                        valueSection = { DetailValueSection(store, detail, revisionState) },
                        servicingSection = { DetailServicingSection(store, detail, { page = it }, revisionState) },
                        extraSection = { DetailExtraSection(store, detail, revisionState) },
                        atService = atService,
                    )
                }
                // A change bumps the revision; back clears only the page, returning to this
                // asset's detail.
                AssetPage.SERVICING -> {
                    ServicingScreen(store, detail, name, revision, { revision++ }, { page = null })
                }
                AssetPage.VALUATION -> {
                    ValuationScreen(store, detail, name, revision, { revision++ }, { page = null })
                }
            }
        }
        else -> {
            // Only the tabbed page has the bottom bar; every other screen is shown full-screen
            // without it.
            Scaffold(bottomBar = { TabBar(tab) { tab = it } }) { pad ->
                TabPage(
                    store, detailIdState, pageState, atServiceState, showSettingsState, listLocationState, locationPageState, scope,
                    entitlement, formForState, tabState, revision, assetsState, savedLocations, totalAlwaysShown, totalRevealed,
                    totalRevealsState, blockedByState, pad,
                )
            }
        }
    }

    // Archived assets are not counted, and the count is 0 before the list loads.
    val activeCount = (assets ?: emptyList()).count { !it.isArchived }
    // Raised by a blocked add or archive check; dismissing it clears the check.
    blockedBy?.let { check ->
        PlanDialog(activeCount, entitlement, check, billing, { blockedBy = null })
    }
    if (showPlan) PlanDialog(activeCount, entitlement, null, billing, { showPlan = false })
}

/** Runs the action off the main thread, logs a failure, and always bumps the revision. */
internal suspend fun write(revision: MutableIntState, action: () -> Unit): Boolean {
    // The failure is logged and turned into false, so callers only need the flag, not an exception
    // handler.
    val ok = withContext(Dispatchers.IO) {
        runCatching(action)
            .onFailure { Log.e("assetlog", "Write failed", it) }
            .isSuccess
    }
    // Runs after the IO block returns, back on the caller's context, and also after a failure, so
    // screens re-read whatever was actually stored.
    revision.intValue++
    return ok
}

/** False when the count fails or the plan is full; a full plan is kept in blockedBy. */
internal suspend fun roomForOneMore(store: AssetlogStore, entitlement: Entitlement, blockedBy: MutableState<AddCheck?>): Boolean {
    // A failed count yields null and returns false without setting `blockedBy`, so the add is
    // refused silently, with only a log line.
    val check = withContext(Dispatchers.IO) {
        runCatching {
            AssetPlans.checkAdd(store.assets.activeCount().toInt(), entitlement)
        }.onFailure { Log.e("assetlog", "Could not count assets", it) }.getOrNull()
    } ?: return false
    // Only a refusal is stored; an allowed check leaves any earlier value in place.
    if (!check.allowed) blockedBy.value = check
    return check.allowed
}

/**
 * Scanning is disabled while the form has unsaved edits. An attachment bumps the root revision,
 * which is also passed back as the refresh token, and cancelling closes the form.
 */
@Composable
internal fun FormScanButton(
    store: AssetlogStore,
    keys: GeminiKeyStore,
    form: String,
    formFor: MutableState<String?>,
    revision: MutableIntState,
    dirty: Boolean,
): Unit = AssetScanButton(
    store = store,
    keys = keys,
    form = form,
    refreshToken = revision.intValue,
    enabled = !dirty,
    onAttached = { revision.intValue += 1 },
    onCancel = { formFor.value = null },
)

/**
 * Passes fills straight to the form and keeps the photo in the form's `fromPhoto` state, which is
 * handed to `saveAsset` on save.
 */
@Composable
internal fun FormPhotoFill(
    store: AssetlogStore,
    keys: GeminiKeyStore,
    fromPhoto: MutableState<FilledFromPhoto?>,
    current: FormFields,
    onFill: (FormFields) -> Unit,
): Unit = PhotoFillButton(
    store = store,
    keys = keys,
    current = current,
    onFill = onFill,
    onPhoto = { photo -> fromPhoto.value = photo },
)

/**
 * Bottom bar with the due and asset tabs; the selected item follows the tab passed in, and a tap
 * only reports the choice.
 */
@Composable
internal fun TabBar(tab: Tab, onSelect: (Tab) -> Unit): Unit = NavigationBar {
    NavigationBarItem(
        selected = tab == Tab.DUE,
        onClick = { onSelect(Tab.DUE) },
        icon = { Icon(Icons.Filled.DateRange, contentDescription = null) },
        label = { Text(stringResource(R.string.tab_due)) },
    )
    NavigationBarItem(
        selected = tab == Tab.ASSETS,
        onClick = { onSelect(Tab.ASSETS) },
        icon = { Icon(Icons.Filled.List, contentDescription = null) },
        label = { Text(stringResource(R.string.tab_assets)) },
    )
}

// Renders the camera search button and builds the callbacks it needs: a selection handler
// that opens the asset's detail and resets the page state, and a location handler that is
// remembered against its state inputs.
@Composable
internal fun cameraSearchSlot(
    store: AssetlogStore,
    detailId: MutableState<String?>,
    page: MutableState<AssetPage?>,
    atService: MutableState<Boolean>,
    listLocation: MutableState<String?>,
    locationPage: MutableState<String?>,
    showSettings: MutableState<Boolean>,
    formFor: MutableState<String?>,
    tab: MutableState<Tab>,
    assets: State<List<Asset>?>,
) {
    // A list that is still loading is passed as empty.
    val assetList = assets.value ?: emptyList()
    // Keyed on the state objects themselves, which stay the same across recompositions, so the
    // same lambda is reused rather than rebuilt.
    val onSelect =
        remember(detailId, page, atService) {
            {
                assetId: String ->
                detailId.value = assetId
                page.value = null
                atService.value = false
            }
        }
    // Same reset as the root's `showAssetsAt`, built from the state objects because this
    // composable cannot reach the root's local function.
    val openLocation: (String) -> Unit =
        remember(listLocation, locationPage, showSettings, formFor, detailId, page, tab) {
            showAssetsAtHandler(listLocation, locationPage, showSettings, formFor, detailId, page, tab)
        }
    // Search results open through the two handlers above, either as an asset detail or as a
    // filtered list.
    CameraSearchButton(store, assetList, onSelect, openLocation)
}

// Location handler: clears the presentation state and opens the location's list.
internal fun showAssetsAtHandler(
    listLocation: MutableState<String?>,
    locationPage: MutableState<String?>,
    showSettings: MutableState<Boolean>,
    formFor: MutableState<String?>,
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
