/*
 * Shows one location's page and the form that edits it, reading a LocationPageData off the main
 * thread whenever the location key, the outer revision or this page's own counter changes. Four
 * pieces of state tie the screen together: failedState marks that the last write failed,
 * localState counts writes made here, editingState switches between the page and the form, and
 * innerState holds a place inside that is open on top. Each write goes through a helper that is
 * handed failedState and localState; writeLocation shows the pattern, setting the flag, bumping
 * the counter so the page reads again, and calling onChanged only on success. saveLocationForm
 * checks the form's fields before a save is started, and the add and remove dialogs start their
 * own writes in the composition's scope.
 */
package au.solraro.assetlog.android

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.CancellationSignal
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import au.solraro.assetlog.core.GeoPoint
import au.solraro.assetlog.core.LocationPath
import au.solraro.assetlog.data.AssetFilter
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Location
import au.solraro.assetlog.data.LocationInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A location's page: its path, details, what is inside, its assets and its QR tag. The pencil opens
 * the form that renames, moves, details or removes it; a place inside opens as a page of its own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LocationScreen(
    store: AssetlogStore,
    locationKey: String,
    revision: Int,
    onChanged: () -> Unit,
    onUseInList: (String) -> Unit,
    onRevealAssetsAt: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Writes started from clicks and dialogs run in this scope, so they belong to this screen's
    // composition.
    val scope = rememberCoroutineScope()
    // True after a failed write; it shows the error line and keeps the automatic add below from
    // running again.
    val failedState = remember { mutableStateOf(false) }
    // Part of the page's reload keys and added to the revision handed to an inner page, so a write
    // made here reloads both.
    val localState = remember { mutableIntStateOf(0) }
    // Keyed by the location, so opening another location starts in reading mode, and saveable so a
    // rotation keeps the form open.
    val editingState = rememberSaveable(locationKey) { mutableStateOf(false) }
    // A place inside this one that is open on top of it.
    val innerState = rememberSaveable(locationKey) { mutableStateOf<String?>(null) }
    // While an inner place is open, this call shows that place's screen instead of its own and
    // returns. The inner screen's onUseInList replaces the open inner path with the one it
    // reports, and its back clears innerState to come back here; nesting can go several levels
    // deep the same way.
    innerState.value?.let { inner ->
        LocationScreen(store, inner, revision + localState.intValue, onChanged, { innerState.value = it }, onRevealAssetsAt) {
            innerState.value = null
        }
        // Nothing below is composed while an inner page is open, so its back handler, rather than
        // this one, takes the back press.
        return
    }
    // Null until the first read finishes, which is why the edit action, the form and the page body
    // all wait for it.
    val data by produceState<LocationPageData?>(null, locationKey, revision, localState.intValue) {
        value = withContext(Dispatchers.IO) { loadLocationPage(store, locationKey) }
    }
    val location = data?.location
    // Until a saved location is loaded, the key itself stands in as the path shown and used for
    // writes.
    val path = location?.path ?: locationKey
    // A place that only a label names is added when its page opens (the list opens it so); after a
    // failed add the tag section offers it again.
    LaunchedEffect(data) {
        // The data check keeps this from running before the first load, when location is also
        // null; the failed check stops a failing add from repeating on each reload that its own
        // bump of localState causes.
        if (data != null && location == null && !failedState.value) {
            ensureLocation(store, locationKey, onChanged, failedState, localState)
        }
    }
    // Both dialog flags survive rotation; each dialog resets its flag before it starts its write.
    var adding by rememberSaveable { mutableStateOf(false) }
    var removing by rememberSaveable { mutableStateOf(false) }

    // Back leaves the form first and only then the page; the top bar's arrow below follows the
    // same rule.
    BackHandler { if (editingState.value) editingState.value = false else onBack() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (editingState.value) stringResource(R.string.location_edit) else location?.name ?: path) },
                navigationIcon = { BackButton { if (editingState.value) editingState.value = false else onBack() } },
                actions = {
                    if (!editingState.value && data != null) {
                        // The pencil is shown only once the page is loaded, since the form needs
                        // the loaded location tree.
                        IconButton({ editingState.value = true }) { Icon(Icons.Filled.Edit, stringResource(R.string.location_edit)) }
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Shown above both the page and the form while the last write has failed.
            if (failedState.value) Text(stringResource(R.string.error_generic), color = MaterialTheme.colorScheme.error)
            val page = data
            // While data is still null neither branch runs and the body stays empty.
            if (page != null && editingState.value) {
                LocationForm(store, path, location, page.locations, scope, onUseInList, onChanged, failedState, localState, editingState)
                // Removal is offered only from the form, below it.
                OutlinedButton({ removing = true }) { Text(stringResource(R.string.location_remove)) }
            } else if (page != null) {
                // The page's add button opens the add dialog and its details button switches to
                // the form.
                LocationPage(store, page, path, scope, innerState, onRevealAssetsAt, onChanged, failedState, localState, { adding = true }) {
                    editingState.value = true
                }
            }
        }
    }

    if (adding) {
        // Remembered inside the if, so the typed name is dropped when the dialog closes and a
        // reopened dialog starts empty.
        var typed by rememberSaveable { mutableStateOf("") }
        // Confirm is enabled only for a valid name; the child's path is this path's segments with
        // the trimmed name appended, so segments [House, Garage] and a typed " Shelf " become the
        // join of [House, Garage, Shelf].
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { Text(stringResource(R.string.location_add_here)) },
            text = {
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    placeholder = { Text(stringResource(R.string.location_child_hint)) },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    enabled = LocationPath.isValidName(typed),
                    onClick = {
                        val child = LocationPath.join(LocationPath.split(path) + typed.trim())
                        adding = false
                        scope.launch { ensureInnerLocation(child, store, onChanged, failedState, localState, innerState) }
                    },
                ) { Text(stringResource(R.string.location_add_confirm)) }
            },
            dismissButton = { TextButton({ adding = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    if (removing) {
        // If the page is not loaded the lists fall back to empty; otherwise the list names every
        // other location whose path lies within this one, then the names of assets whose location
        // label lies within it.
        val page = data
        // What goes with the removal is named before it happens.
        val inside = page?.locations.orEmpty().filter { it.path != path && LocationPath.isWithin(it.path, path) }.map { it.path } +
            page?.assets.orEmpty().filter { it.locationLabel?.let { label -> LocationPath.isWithin(label, path) } == true }.map { it.name }
        // The confirm button closes the dialog before the removal starts, so a second tap cannot
        // start it twice.
        AlertDialog(
            onDismissRequest = { removing = false },
            title = { Text(stringResource(R.string.location_remove_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The heading and list appear only when something lies within this location.
                    if (inside.isNotEmpty()) {
                        Text(stringResource(R.string.location_inside_this), style = MaterialTheme.typography.titleSmall)
                        inside.forEach { Text(it) }
                    }
                    Text(stringResource(R.string.location_remove_body))
                }
            },
            confirmButton = {
                TextButton({
                    removing = false
                    // removeLocation receives onBack and editingState along with the shared flags.
                    scope.launch { removeLocation(onBack, store, path, onChanged, failedState, localState, editingState) }
                }) { Text(stringResource(R.string.location_remove_confirm)) }
            },
            dismissButton = { TextButton({ removing = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** The page as read: path, details, assets here, the places inside and the tag. */
@Composable
private fun LocationPage(
    store: AssetlogStore,
    page: LocationPageData,
    path: String,
    scope: kotlinx.coroutines.CoroutineScope,
    innerState: MutableState<String?>,
    onRevealAssetsAt: (String) -> Unit,
    onChanged: () -> Unit,
    failedState: MutableState<Boolean>,
    localState: MutableIntState,
    onAdd: () -> Unit,
    onEdit: () -> Unit,
) {
    // A place that only a label names has a null location here.
    val location = page.location
    Text(path, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    LocationDetails(location, onEdit)

    // The count on the button comes from filtering all assets by this path.
    val here = AssetFilter.apply(page.assets, null, path)
    // Only direct children, matched by parent id; a place not yet saved has no id, so it lists
    // none.
    val children = page.locations.filter { location != null && it.parentId == location.id }
    Button({ onRevealAssetsAt(path) }) { Text(pluralStringResource(R.plurals.location_show_assets, here.size, here.size)) }
    // The note appears only when there are places inside to be included.
    if (children.isNotEmpty()) Hint(stringResource(R.string.location_includes_inside))

    SectionLabel(stringResource(R.string.location_inside_this))
    if (children.isEmpty()) Hint(stringResource(R.string.location_none_inside))
    children.forEach { child ->
        val inside = page.locations.count { it.parentId == child.id }
        // Tapping a child opens it through innerState as a nested page rather than navigating
        // away.
        ListItem(
            headlineContent = { Text(child.name) },
            supportingContent = if (inside > 0) {
                { Text(pluralStringResource(R.plurals.location_inside_count, inside, inside)) }
            } else null,
            modifier = Modifier.clickable(onClickLabel = stringResource(R.string.location_open)) { innerState.value = child.path },
        )
    }
    OutlinedButton(onAdd) { Text(stringResource(R.string.location_add_here)) }

    SectionLabel(stringResource(R.string.tag_code))
    // Only a saved location has a short code to put on a tag.
    if (location != null) {
        Hint(stringResource(R.string.location_tag_note))
        TagQr(location.shortCode, location.name)
        Text(location.shortCode, style = MaterialTheme.typography.titleMedium)
    } else {
        // Only a label names this place so far: saving it gives it a tag.
        Hint(stringResource(R.string.location_tag_none))
        // This manual add does not check failedState, so it can be retried after the automatic add
        // has failed.
        OutlinedButton({
            scope.launch { ensureLocation(store, path, onChanged, failedState, localState) }
        }) { Text(stringResource(R.string.location_tag_make)) }
    }
}

/** The details as they stand, each with the action it allows; with none, a way to add them. */
@Composable
private fun LocationDetails(location: Location?, onEdit: () -> Unit) {
    val context = LocalContext.current
    // A missing location or one without details shows only the invitation to add them and returns.
    if (location == null || !location.hasDetails) {
        Hint(stringResource(R.string.location_no_details))
        OutlinedButton(onEdit) { Text(stringResource(R.string.location_open_details)) }
        return
    }
    location.notes?.let { DetailLine(R.string.location_description, it) }
    location.address?.let { address ->
        DetailLine(R.string.location_address, address)
        // A geo URI centred on 0,0 with the encoded address as query lets a maps app search for
        // the address.
        TextButton({ open(context, Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)))) }) {
            Text(stringResource(R.string.location_open_map))
        }
    }
    location.coordinates?.let { point ->
        DetailLine(R.string.location_gps, point.format())
        // The coordinates are both the centre and the query, so maps apps that read the query put
        // a pin on the spot.
        TextButton({ open(context, Intent(Intent.ACTION_VIEW, Uri.parse("geo:${point.latitude},${point.longitude}?q=${point.latitude},${point.longitude}"))) }) {
            Text(stringResource(R.string.location_open_map))
        }
    }
    location.accessNotes?.let { DetailLine(R.string.location_access_note, it) }
    location.contactName?.let { DetailLine(R.string.location_contact, it) }
    location.contactPhone?.let { phone ->
        DetailLine(R.string.location_phone, phone)
        // ACTION_DIAL only fills in the number in the dialler; it does not place the call.
        TextButton({ open(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone)))) }) {
            Text(stringResource(R.string.location_call))
        }
    }
}

@Composable
private fun DetailLine(label: Int, text: String) {
    Column {
        Text(stringResource(label), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(text)
    }
}

/** Hands the intent to whatever app takes it; with none, nothing happens. */
private fun open(context: Context, intent: Intent) {
    try {
        // startActivity throws ActivityNotFoundException when no installed app handles the intent.
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Log.w("assetlog", "Nothing opens $intent", e)
    }
}

/** The form that edits a location: name, place, details. Saving renames or moves it too. */
@Composable
private fun LocationForm(
    store: AssetlogStore,
    path: String,
    location: Location?,
    locations: List<Location>,
    scope: kotlinx.coroutines.CoroutineScope,
    onUseInList: (String) -> Unit,
    onChanged: () -> Unit,
    failedState: MutableState<Boolean>,
    localState: MutableIntState,
    editingState: MutableState<Boolean>,
) {
    val context = LocalContext.current
    // Fields are seeded once from the saved location or, for a place named only by a label, from
    // its path: segments [House, Garage] give the name Garage and the parent the normalized join
    // of [House].
    val newName = rememberSaveable { mutableStateOf(location?.name ?: LocationPath.split(path).lastOrNull().orEmpty()) }
    val parent = rememberSaveable { mutableStateOf(location?.parentPath ?: LocationPath.normalize(LocationPath.join(LocationPath.split(path).dropLast(1)))) }
    val description = rememberSaveable { mutableStateOf(location?.notes.orEmpty()) }
    val address = rememberSaveable { mutableStateOf(location?.address.orEmpty()) }
    val gps = rememberSaveable { mutableStateOf(location?.coordinates?.format().orEmpty()) }
    val access = rememberSaveable { mutableStateOf(location?.accessNotes.orEmpty()) }
    val contact = rememberSaveable { mutableStateOf(location?.contactName.orEmpty()) }
    val phone = rememberSaveable { mutableStateOf(location?.contactPhone.orEmpty()) }
    // Holds a string resource id for the form's error, null when the form has none.
    val error = rememberSaveable { mutableStateOf<Int?>(null) }
    // The status note beside the position button, as a string resource id; plain remember, so it
    // is lost on rotation.
    var gpsNote by remember { mutableStateOf<Int?>(null) }

    fun findPosition() {
        val manager = context.getSystemService(LocationManager::class.java)
        // Takes GPS first, then the network provider, and only if location is switched on for the
        // device at all.
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { manager != null && LocationManagerCompat.isLocationEnabled(manager) && manager.isProviderEnabled(it) }
        // No location service or no usable provider reports the position as unavailable without
        // asking for a fix.
        if (manager == null || provider == null) {
            gpsNote = R.string.location_gps_unavailable
            return
        }
        gpsNote = R.string.location_gps_finding
        try {
            // One fresh fix is requested, with no cancellation signal, and its result is delivered
            // on the main thread so it can set the state directly.
            LocationManagerCompat.getCurrentLocation(manager, provider, null as CancellationSignal?, ContextCompat.getMainExecutor(context)) { found ->
                if (found == null) {
                    // A null fix means none could be found, and the GPS field is left as it was.
                    gpsNote = R.string.location_gps_unavailable
                } else {
                    gps.value = GeoPoint(found.latitude, found.longitude).format()
                    gpsNote = null
                }
            }
        } catch (e: SecurityException) {
            // Thrown when the location permissions are not held when the request is made.
            gpsNote = R.string.location_gps_denied
        }
    }
    // Either the fine or the coarse permission is enough to look for a position.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) findPosition() else gpsNote = R.string.location_gps_denied
    }

    // The save callback launches saveLocation in the screen's scope with the path, the new name,
    // the input and the callback that reports a failed save.
    val save = LocationFormSaveAction(
        { name, input, onError ->
            scope.launch { saveLocation(path, onUseInList, onError, store, input, name, onChanged, failedState, localState, editingState) }
        },
        gps, error, newName, description, address, parent, access, contact, phone,
    )

    Field(newName, R.string.field_name)
    Hint(stringResource(R.string.location_rename_note))
    // A blank choice of parent is kept as null rather than an empty string.
    LabelField(
        LabelKind.LOCATION, parent.value.orEmpty(), emptyList(),
        title = R.string.location_parent, hint = R.string.location_parent_hint, saved = locations, exclude = path,
    ) { parent.value = it.ifBlank { null } }
    Field(description, R.string.location_description)
    Field(address, R.string.location_address)
    Field(gps, R.string.location_gps, hint = R.string.location_gps_hint)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton({
            val wanted = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            // If either permission is already held the position is looked up at once; otherwise
            // both are requested.
            if (wanted.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) findPosition()
            else permission.launch(wanted)
        }) { Text(stringResource(R.string.location_gps_here)) }
        gpsNote?.let { Text(stringResource(it), Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
    Field(access, R.string.location_access, hint = R.string.location_access_hint)
    Field(contact, R.string.location_contact)
    Field(phone, R.string.location_phone, keyboard = KeyboardType.Phone)
    error.value?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(save) { Text(stringResource(R.string.save)) }
        // Cancel leaves without saving; the form's remembered fields leave composition with it, so
        // opening the form again seeds them afresh.
        TextButton({ editingState.value = false }) { Text(stringResource(R.string.cancel)) }
    }
}

@Composable
private fun Field(state: MutableState<String>, label: Int, hint: Int? = null, keyboard: KeyboardType = KeyboardType.Text) {
    // Every field spans the width and capitalizes sentences; only the keyboard type varies between
    // fields.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        placeholder = hint?.let { { Text(stringResource(it)) } },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, keyboardType = keyboard),
    )
}

/**
 * Checks the form and hands its fields to [onSave] as the new name and the location's input; a
 * name that can't be a location, or a position that can't be read, is reported in [error]
 * instead. The third argument of [onSave] reports a failed save.
 */
internal fun saveLocationForm(
    onSave: (String, LocationInput, () -> Unit) -> Unit,
    gps: MutableState<String>,
    error: MutableState<Int?>,
    newName: MutableState<String>,
    description: MutableState<String>,
    address: MutableState<String>,
    parent: MutableState<String?>,
    access: MutableState<String>,
    contact: MutableState<String>,
    phone: MutableState<String>,
) {
    // The name is trimmed before it is checked, so a name of only spaces counts as missing and
    // reports the required error.
    val name = newName.value.trim()
    if (!LocationPath.isValidName(name)) {
        error.value = R.string.required
        return
    }
    // A blank GPS field means no coordinates; text that GeoPoint.parse cannot read blocks the save
    // with its own error.
    val coordinates = if (gps.value.isBlank()) null else GeoPoint.parse(gps.value)
    if (gps.value.isNotBlank() && coordinates == null) {
        error.value = R.string.location_gps_invalid
        return
    }
    // An earlier error is cleared before handing over, so a stale message does not stay after a
    // valid save starts.
    error.value = null
    // The other fields pass as typed, untrimmed, and the last argument replaces the error with the
    // generic one when the save fails.
    onSave(
        name,
        LocationInput(
            notes = description.value,
            address = address.value,
            coordinates = coordinates,
            parentPath = parent.value,
            accessNotes = access.value,
            contactName = contact.value,
            contactPhone = phone.value,
        ),
    ) { error.value = R.string.error_generic }
}

/**
 * Runs a location write off the main thread. A failure is logged and shown through [failed];
 * [local] is bumped either way so the page re-reads, and [onChanged] hears only of a success.
 */
internal suspend fun writeLocation(
    onChanged: () -> Unit,
    failed: MutableState<Boolean>,
    local: MutableIntState,
    action: () -> Unit,
): Boolean {
    // runCatching catches any exception the action throws on the IO dispatcher, not just I/O
    // failures, and logs it.
    val ok = withContext(Dispatchers.IO) {
        runCatching(action).onFailure { Log.e("assetlog", "Location write failed", it) }.isSuccess
    }
    // A success clears the flag, so one good write removes the error line left by an earlier
    // failure.
    failed.value = !ok
    // Bumped on failure as well, so the page re-reads what was actually stored after a write that
    // failed partway.
    local.intValue++
    if (ok) onChanged()
    // The result lets callers decide what to do next, such as leaving a form only after a
    // successful write.
    return ok
}
