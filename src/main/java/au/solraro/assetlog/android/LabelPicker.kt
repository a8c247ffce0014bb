/*
 * Compose UI for picking and managing labels and locations. LabelField shows a read-only field
 * whose saveable open flag puts up one of two picker dialogs; a pick goes out through
 * onValueChange and then closes the dialog. Each dialog keeps its own typed search text and
 * rebuilds its rows on every recomposition from an AssetFilter result. ManageLabelsScreen loads
 * label counts in produceState keyed on a revision counter. Each rename, merge or location add
 * runs on Dispatchers.IO, then bumps revision to reload and calls onChanged; any failure sets one
 * shared error flag. While a location is opened, LocationScreen is drawn in place of the list.
 */
package au.solraro.assetlog.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import au.solraro.assetlog.core.LocationPath
import au.solraro.assetlog.data.AssetFilter
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.LabelCount
import au.solraro.assetlog.data.Location
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// A read-only field that opens a picker dialog when tapped instead of taking typed text.
// With [saved] set it picks a location; otherwise it picks from [choices].
@Composable
fun LabelField(
    kind: LabelKind,
    value: String,
    // The labels offered when [saved] is null.
    choices: List<String>,
    title: Int = kind.title,
    hint: Int = kind.hint,
    saved: List<Location>? = null,
    // A location subtree that cannot be picked.
    exclude: String? = null,
    onValueChange: (String) -> Unit,
) {
    // Whether the picker dialog is showing.
    var open by rememberSaveable { mutableStateOf(false) }

    // The outer Box gives the overlay below a parent to match in size, so taps anywhere on the
    // field reach it.
    Box(Modifier.fillMaxWidth()) {
        // A no-op onValueChange and readOnly mean the shown text changes only when the caller
        // passes a new value after a pick.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            label = { Text(stringResource(title)) },
            placeholder = { Text(stringResource(hint)) },
            singleLine = true,
        )
        // A transparent overlay over the field, below the floating label, that opens the picker.
        Box(Modifier
            .matchParentSize()
            .padding(top = 8.dp)
            .clickable { open = true })
    }

    // open is saveable, so an open dialog is shown again after the activity is recreated.
    if (open) {
        // A non-null saved list chooses the location dialog, even when it is empty; only null
        // falls back to choices.
        if (saved != null) {
            // Both callbacks set open to false, so the dialog leaves composition and its saveable
            // search and level state is dropped; the next open starts fresh.
            LocationPickerDialog(title, value, saved, exclude, { open = false }, {
                // Report the pick before closing; a Clear tap arrives here as an empty string.
                onValueChange(it)
                open = false
            })
        } else {
            // Same wiring as the location branch: dismiss only closes, and a pick reports and then
            // closes.
            LabelPickerDialog(title, value, choices, { open = false }, {
                onValueChange(it)
                open = false
            })
        }
    }
}

// A dialog listing [choices] against what has been typed, with an offer to add it when it is new.
@Composable
private fun LabelPickerDialog(
    title: Int,
    current: String,
    choices: List<String>,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    // The search text starts empty each time the dialog enters composition.
    var typed by rememberSaveable { mutableStateOf("") }
    // Recomputed on every keystroke from the full choices and the typed text; the result carries
    // the rows to list and an optional new value to offer.
    val options = AssetFilter.pick(choices, typed)

    // The confirm slot holds Cancel. The dismiss slot holds Clear only when something is set, and
    // Clear picks the empty string.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        dismissButton = if (current.isNotBlank()) {
            { TextButton({ onPick("") }) { Text(stringResource(R.string.label_clear)) } }
        } else null,
        title = { Text(stringResource(title)) },
        text = {
            Column {
                // Typing only filters and shapes the add offer; nothing is picked until a row is
                // tapped.
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(R.string.label_search_or_add)) },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                    ),
                    singleLine = true,
                )
                // Capped at 320dp, so a long list scrolls inside the dialog instead of growing it.
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    // The add row is listed first, and only when the filter result offers a new
                    // value.
                    options.newValue?.let { new ->
                        item {
                            // Tapping picks the new value as AssetFilter returned it, not the raw
                            // typed text.
                            ListItem(
                                headlineContent = {
                                    Text(
                                        stringResource(R.string.label_add, new),
                                        color = MaterialTheme.colorScheme.primary,
                                    )
                                },
                                modifier = Modifier.clickable { onPick(new) },
                            )
                        }
                    }
                    // Rows have no key, so they are identified by position.
                    items(options.choices) { choice ->
                        ListItem(
                            headlineContent = { Text(choice) },
                            trailingContent = {
                                if (choice == current) {
                                    // The current value is marked by exact string equality, so a
                                    // choice that differs only in case is not marked.
                                    Text(stringResource(R.string.label_current))
                                }
                            },
                            modifier = Modifier.clickable { onPick(choice) },
                        )
                    }
                    // The empty line is shown only when there are no rows and no add offer, so a
                    // typed new name never shows it.
                    if (options.choices.isEmpty() && options.newValue == null) {
                        // Nothing listed and nothing to add.
                        item {
                            // The same muted style as the other empty lines in this file.
                            Text(
                                stringResource(R.string.label_none_yet),
                                modifier = Modifier.padding(vertical = 12.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        },
    )
}

// A location dialog: step down one level per tap, step back up one level, and list matches
// instead of a level while a search is typed.
@Composable
private fun LocationPickerDialog(
    title: Int,
    current: String,
    saved: List<Location>,
    exclude: String?,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    // Opens at the level that contains the current value.
    var level by rememberSaveable {
        // Opens at the current value's parent: the last of the segments split returns is dropped,
        // then the rest is joined and normalized. A value three segments deep opens at its
        // two-segment parent.
        mutableStateOf(
            LocationPath.normalize(LocationPath.join(LocationPath.split(current).dropLast(1))),
        )
    }
    // The search text, reset whenever the dialog leaves composition.
    var typed by rememberSaveable { mutableStateOf("") }
    // Every saved location that isWithin reports as inside exclude is dropped before browse sees
    // it. It then appears neither as a level row nor as a match.
    val existing = if (exclude == null) saved else saved.filterNot { LocationPath.isWithin(it.path, exclude) }
    // One result feeds every row below: parentPath for the up and choose rows, newPath for the add
    // offer, level for browsing and matches for search.
    val options = AssetFilter.browse(existing, level, typed)

    // Same button layout as the label dialog: Cancel always, and Clear only while a value is set.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        dismissButton = if (current.isNotBlank()) {
            { TextButton({ onPick("") }) { Text(stringResource(R.string.label_clear)) } }
        } else null,
        title = { Text(stringResource(title)) },
        text = {
            Column {
                // While this is blank the list browses levels; any non-blank text switches it to
                // matches.
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(R.string.location_search_or_add)) },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                    ),
                    singleLine = true,
                )
                // Capped at 360dp so deep levels scroll inside the dialog.
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // A non-null parentPath means a level below the top is being browsed, which
                    // adds an up row and a choose-this-level row.
                    options.parentPath?.let { parent ->
                        item {
                            // The up row shows the browsed path as its supporting text.
                            ListItem(
                                headlineContent = { Text(stringResource(R.string.location_picker_up)) },
                                // Steps up to the level above, choosing nothing.
                                modifier = Modifier.clickable {
                                    // Drops the last segment of parent, so browsing two segments
                                    // deep moves to one segment deep.
                                    level =
                                        LocationPath.normalize(LocationPath.join(LocationPath.split(parent).dropLast(1)))
                                    // Clearing the search puts the list back in browse mode, so
                                    // the level just reached is what gets shown.
                                    typed = ""
                                },
                                supportingContent = { Text(parent) },
                            )
                        }
                        // Choosing is a row of its own because tapping a level row steps into it
                        // instead of picking it.
                        item {
                            // Picks the browsed level as-is, ignoring any typed text.
                            ListItem(
                                headlineContent = {
                                    Text(
                                        stringResource(R.string.location_choose, parent),
                                        color = MaterialTheme.colorScheme.primary,
                                    )
                                },
                                // Picks the level being browsed.
                                modifier = Modifier.clickable { onPick(parent) },
                            )
                            // Separates the navigation rows from the offers and locations below.
                            HorizontalDivider()
                        }
                    }
                    // Offer the typed name as a new location, at the level you are in.
                    options.newPath?.let { new ->
                        item {
                            // The level being browsed, or null at the top.
                            val inside = options.parentPath
                            // Tapping picks newPath, the full path from browse, while the text
                            // shows only the trimmed fragment.
                            ListItem(
                                // The fragment is what is added; the path shows where it lands.
                                headlineContent = {
                                    Text(
                                        if (inside == null) {
                                            // At the top level only the fragment is named.
                                            stringResource(R.string.label_add, typed.trim())
                                        } else {
                                            // Below the top, the message names both the fragment
                                            // and the level it goes into.
                                            stringResource(R.string.location_add_inside, typed.trim(), inside)
                                        },
                                        color = MaterialTheme.colorScheme.primary,
                                    )
                                },
                                modifier = Modifier.clickable { onPick(new) },
                            )
                        }
                    }
                    // Browse level by level while nothing is typed; otherwise list the matches.
                    if (typed.isBlank()) {
                        // Keys are paths, and lazy list keys must be unique, so each level entry
                        // needs a distinct path. The headline is the last split segment, or the
                        // whole path when split gives none.
                        items(options.level, key = { it.path }) { location ->
                            ListItem(
                                headlineContent = {
                                    Text(LocationPath.split(location.path).lastOrNull() ?: location.path)
                                },
                                trailingContent = {
                                    if (location.path == current) {
                                        Text(stringResource(R.string.label_current))
                                    }
                                },
                                // Steps down into the tapped location.
                                modifier = Modifier.clickable { level = location.path },
                            )
                        }
                    } else {
                        // A match is picked directly with one tap, without stepping into it.
                        items(options.matches) { match ->
                            ListItem(
                                headlineContent = { Text(match) },
                                modifier = Modifier.clickable { onPick(match) },
                            )
                        }
                    }
                    // The empty line shows only in browse mode; a search with no matches shows
                    // nothing.
                    if (options.level.isEmpty() && typed.isBlank()) {
                        // Nothing here and nothing typed: one quiet line.
                        item {
                            // At the top level it reads as having none yet; below the top, as
                            // having nothing inside this level.
                            Text(
                                stringResource(
                                    if (options.parentPath == null) R.string.label_none_yet
                                    else R.string.location_none_inside,
                                ),
                                modifier = Modifier.padding(vertical = 12.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        },
    )
}

// Lists every distinct label of [kind] with its count, and lets one be renamed. Renaming to a name
// that already exists merges the two. Locations can also be opened and added.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManageLabelsScreen(
    store: AssetlogStore,
    kind: LabelKind,
    onChanged: () -> Unit,
    onShowLocationAssets: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Writes launched from this scope are cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Every successful write bumps this to rerun the counts load; it is also handed to
    // LocationScreen.
    var revision by remember { mutableIntStateOf(0) }
    // The location being browsed, or null to show the list.
    var opened by rememberSaveable { mutableStateOf<String?>(null) }
    // While a location is opened, LocationScreen replaces the whole list. Its callbacks bump
    // revision and report a change, switch opened to another path, or clear it back to the list.
    opened?.let { home ->
        LocationScreen(store, home, revision, { revision++; onChanged() }, { opened = it }, onShowLocationAssets, { opened = null })
        // The return skips everything below, including the list's BackHandler, so back handling is
        // left to LocationScreen.
        return
    }
    // Registered only while the list is showing.
    BackHandler(onBack = onBack)
    // Shared by the load and by both writes, and shown as one error line.
    var failed by remember { mutableStateOf(false) }
    // Reruns whenever revision changes. Null means no load has finished, and an earlier list stays
    // shown while a reload runs.
    val counts by produceState<List<LabelCount>?>(null, revision) {
        // An exception from either list call or from the counting is caught below.
        try {
            // Listing and counting run off the main thread; the result becomes the state's value.
            value = withContext(Dispatchers.IO) {
                // Archived assets keep their labels, so they count too.
                val assets = store.assets.list(includeArchived = true)
                // The when is exhaustive over LabelKind, so a new kind will not compile until it
                // is handled here.
                when (kind) {
                    // Categories are counted from the assets alone.
                    LabelKind.CATEGORY -> AssetFilter.categoryCounts(assets)
                    // Locations are counted against the saved location list as well, so a location
                    // with no assets can still be listed.
                    LabelKind.LOCATION -> AssetFilter.locationCounts(assets, store.locations.list())
                }
            }
        } catch (e: CancellationException) {
            // Rethrowing lets a revision change or leaving composition cancel the load without it
            // showing as an error.
            throw e
        } catch (e: Exception) {
            // A failed load lists nothing and shows the error line.
            failed = true
        }
    }
    // The name being retyped, if a rename or merge is open.
    var renaming by rememberSaveable { mutableStateOf<String?>(null) }
    // Whether the add-location dialog is open.
    var adding: Boolean by rememberSaveable { mutableStateOf(false) }

    // The top bar's back button and the system back both call onBack.
    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(kind.manageTitle)) }, navigationIcon = { BackButton(onBack) }) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // The intro text depends on kind.
            item { Text(stringResource(if (kind == LabelKind.LOCATION) R.string.manage_locations_body else R.string.manage_labels_body), Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
            // Stays until a later write succeeds and clears it.
            if (failed) item { Text(stringResource(R.string.error_generic), Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
            // A location can be made without any asset of its own.
            if (kind == LabelKind.LOCATION) item { ListItem(headlineContent = { Text(stringResource(R.string.location_add)) }, modifier = Modifier.clickable { adding = true }); HorizontalDivider() }
            // A local copy lets the delegated state be smart-cast below.
            val list = counts
            // Only one case is handled.
            when {
                // The empty line needs a finished load returning an empty list; null, while
                // loading or after a failed first load, shows nothing.
                list != null && list.isEmpty() -> item { Text(stringResource(R.string.label_none_yet), Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // Every distinct label with its count.
            val labels = list.orEmpty()
            // Keyed by name, so each name in the counts must be unique.
            items(labels, key = { label -> label.name }) { label ->
                ListItem(
                    headlineContent = { Text(label.name) },
                    leadingContent = { Text("${label.count}") },
                    trailingContent = { TextButton({ renaming = label.name }) { Text(stringResource(R.string.rename)) } },
                    // A location opens; a label renames.
                    modifier = if (kind == LabelKind.LOCATION) Modifier.clickable { opened = label.name } else Modifier.clickable { renaming = label.name },
                )
            }
        }
    }

    // The add-location dialog.
    if (adding) {
        // Saveable, but it is dropped when the dialog closes, so each add starts from an empty
        // field.
        var typed by rememberSaveable { mutableStateOf("") }
        // The add button is enabled only while the text is non-blank.
        AlertDialog(
            onDismissRequest = { adding = false },
            confirmButton = {
                TextButton(
                    enabled = typed.isNotBlank(),
                    // Closes on tap; a failure is reported on the list.
                    onClick = {
                        val name = typed
                        adding = false
                        scope.launch {
                            // Cancellation is caught here as well, not rethrown as it is in the
                            // load.
                            try {
                                // The trimmed name goes to ensure on the IO dispatcher.
                                withContext(Dispatchers.IO) { store.locations.ensure(name.trim()) }
                                // On success: clear the error, reload the counts, report the
                                // change, then open the new location.
                                failed = false
                                // This triggers the produceState reload above.
                                revision++
                                onChanged()
                                // The trimmed name becomes the opened location, so LocationScreen
                                // replaces the list right away.
                                opened = name.trim()
                            } catch (e: Exception) {
                                // The dialog is already closed, so the error shows on the list.
                                failed = true
                            }
                        }
                    },
                ) { Text(stringResource(R.string.location_add)) }
            },
            dismissButton = { TextButton({ adding = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.location_add)) },
            text = {
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(R.string.field_name)) },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                    ),
                    singleLine = true,
                )
            },
        )
    }

    // The field's text is saveable and keyed on from, so opening another label restarts it with
    // that label's name.
    renaming?.let { from ->
        var typed by rememberSaveable(from) { mutableStateOf(from) }
        // Empty while nothing is loaded, so no merge can be detected then. The names other than
        // from go to AssetFilter.existing against the typed text.
        val allNames = counts.orEmpty().map { label -> label.name }
        // Naming it another label that is already in use is a merge, not an error.
        val mergeInto = AssetFilter.existing(allNames.filterNot { it == from }, typed)
        // The button is disabled while the text is blank or its trimmed form equals from. With
        // from "Tools", typing " Tools " stays disabled, but "tools" is enabled.
        AlertDialog(
            onDismissRequest = { renaming = null },
            confirmButton = {
                val note = if (mergeInto == null) R.string.rename else R.string.merge
                TextButton(
                    enabled = typed.isNotBlank() && typed.trim() != from,
                    // Closes on tap; a failure is reported on the list.
                    onClick = {
                        val to = typed
                        renaming = null
                        scope.launch {
                            // As with adding, the dialog closes first and the write runs
                            // afterwards.
                            try {
                                // The write runs on the IO dispatcher.
                                withContext(Dispatchers.IO) {
                                    // Rename and merge call the same store method; any merge is
                                    // left to it.
                                    when (kind) {
                                        // The new name is trimmed, while from is passed as loaded.
                                        LabelKind.CATEGORY -> store.assets.renameCategory(from, to.trim())
                                        // Locations are renamed through the asset store, not the
                                        // locations store.
                                        LabelKind.LOCATION -> store.assets.renameLocation(from, to.trim())
                                    }
                                }
                                // On success: clear the error, reload the counts and report the
                                // change.
                                failed = false
                                // A reload happens only after a successful write.
                                revision++
                                onChanged()
                            } catch (e: Exception) {
                                // Failure leaves the list as it was and shows the error line.
                                failed = true
                            }
                        }
                    }
                ) { Text(stringResource(note)) }
            },
            dismissButton = { TextButton({ renaming = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.rename_label, from)) },
            text = {
                Column {
                    // The field starts with the current name, so a small edit is enough.
                    OutlinedTextField(
                        value = typed,
                        onValueChange = { typed = it },
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Words,
                        ),
                        singleLine = true,
                    )
                    // The note appears only when the typed name matches another existing label,
                    // and names both sides of the merge.
                    mergeInto?.let {
                        // Small text under the field, so the button's label and this line agree on
                        // a merge.
                        Text(stringResource(R.string.merge_label_note, from, it),
                            Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }
}
