@file:JvmName("AssetsAppKt")

package au.solraro.assetlog.android

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import au.solraro.assetlog.billing.AddCheck
import au.solraro.assetlog.billing.AssetPlans
import au.solraro.assetlog.billing.Entitlement
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetInput
import au.solraro.assetlog.data.AssetlogStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Screen state of the app and the helpers that switch pages, write to the store
// and check the plan's asset limit.
@Composable
fun AssetsApp(store: AssetlogStore, entitlement: Entitlement) {
    val settingsFor = rememberSettings()
    var listLocation by rememberSaveable { mutableStateOf<String?>(null) }
    var locationPage by rememberSaveable { mutableStateOf<String?>(null) }
    var showSettings by rememberSaveable { mutableStateOf(false) }
    var formFor by rememberSaveable { mutableStateOf<String?>(null) }
    var detailId by rememberSaveable { mutableStateOf<String?>(null) }
    var page by rememberSaveable { mutableStateOf<AssetPage?>(null) }
    var atService by rememberSaveable { mutableStateOf(false) }
    var tab by rememberSaveable { mutableStateOf(Tab.ASSETS) }
    var revision by remember { mutableIntStateOf(0) }
    val currency by settingsFor.currency.collectAsStateWithLifecycle()
    val totalAlwaysShown by settingsFor.totalAlwaysShown.collectAsStateWithLifecycle()
    var totalReveals by rememberSaveable { mutableIntStateOf(0) }
    var totalRevealed by rememberSaveable {
        // This is read once, when no saved state exists.
        mutableStateOf(settingsFor.revealTotalOnce.value)
    }
    var blockedBy by remember { mutableStateOf<AddCheck?>(null) }
    var showPlan by remember { mutableStateOf(false) }
    val assets by observeAssets(store).collectAsStateWithLifecycle(emptyList())
    val savedLocations by observeLocations(store).collectAsStateWithLifecycle(emptyList())
    fun showAssetsAt(location: String) {
        listLocation = location
        locationPage = null
        showSettings = false
        formFor = null
        detailId = null
        page = null
        tab = Tab.ASSETS
    }
    fun onLocationRenamed(location: String, renamed: String) {
        // The list filter follows the rename only if it showed the old name, ignoring case.
        if (listLocation.equals(location, ignoreCase = true)) {
            listLocation = renamed
        }
        locationPage = renamed
    }
    // Keyed on revision as well as formFor, so the asset being edited reloads after every write,
    // even a failed one.
    val editing by produceState<Asset?>(initialValue = null, formFor, revision) {
        val id = formFor
        value = if (id == null) null else withContext(Dispatchers.IO) {
            store.assets.getById(id)
        }
    }
    var fromPhoto by remember { mutableStateOf<FilledFromPhoto?>(null) }
    // Runs the action off the main thread, logs a failure, and always bumps the revision.
    suspend fun write(action: () -> Unit): Boolean {
        val ok = withContext(Dispatchers.IO) {
            runCatching(action)
                .onFailure { Log.e("assetlog", "Write failed", it) }
                .isSuccess
        }
        revision++
        return ok
    }
    // False when the count fails or the plan is full; a full plan is kept in blockedBy.
    suspend fun roomForOneMore(): Boolean {
        val check = withContext(Dispatchers.IO) {
            runCatching {
                AssetPlans.checkAdd(store.assets.activeCount().toInt(), entitlement)
            }.onFailure { Log.e("assetlog", "Could not count assets", it) }.getOrNull()
        } ?: return false
        if (!check.allowed) blockedBy = check
        return check.allowed
    }
    val scope = rememberCoroutineScope()
    fun onSaveInput(form: String, input: AssetInput, onError: () -> Unit) {
        scope.launch {
            val entitledToTracking =
                entitlement == Entitlement.Pro || fromPhoto?.entitled == true
            // New assets without Pro or a photo entitlement lose their photo, tints and service
            // schedule, while edits keep the input's own values and only take photo tints.
            val input = if (!form.isBlank() || entitledToTracking) {
                input.copy(tints = fromPhoto?.tintsToSave.orEmpty())
            } else {
                input.copy(
                    photoName = null,
                    photoThumbName = null,
                    tints = emptyList(),
                    everyCount = null,
                    everyUnit = null,
                    nextDueOn = null
                )
            }
            // The plan limit applies only to new assets. When there is no room, this returns
            // without calling onError, and a full plan is left in blockedBy.
            if (form.isBlank() && !roomForOneMore()) return@launch
            val ok = write {
                if (form.isBlank()) {
                    val saved = store.assets.save(input)
                    atService = false
                    val savedLocation = saved.location
                    // A location record is added only for a non-blank name that matches no saved
                    // location, ignoring case, so names differing only in case do not pile up.
                    if (savedLocation.isNotBlank() &&
                        savedLocations.none { it.name.equals(savedLocation, ignoreCase = true) }
                    ) {
                        store.locations.save(LocationInput(savedLocation, "", ""))
                    }
                    // The new asset's detail opens only when no location filter is set or the
                    // saved location equals the filter exactly, with case counted.
                    detailId = if (listLocation == null || savedLocation.contentEquals(listLocation)) {
                        saved.id
                    } else null
                } else {
                    store.assets.save(input, id = form)
                    detailId = form
                }
            }
            // formFor is kept on failure so the form stays open.
            if (ok) formFor = null else onError()
        }
    }
}
