package au.solraro.assetlog.android

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import au.solraro.assetlog.data.AssetOwner
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Holding
import au.solraro.assetlog.data.OwnedAsset
import au.solraro.assetlog.data.Person
import au.solraro.assetlog.data.PersonInput
import au.solraro.assetlog.data.SameNameException
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The owners line of an asset: its label, then the owners' names, with each owner's
 * percentage when there is more than one owner. Flags when the shares don't add up.
 * Tapping it opens the owners dialog.
 */
@Composable
fun AssetOwnersSection(
    store: AssetlogStore,
    assetId: String,
    refreshToken: Int,
    onChanged: () -> Unit,
) {
    // Saveable, so an open dialog stays open across configuration changes.
    var editing by rememberSaveable { mutableStateOf(false) }
    // The owners and whether their shares add up, loaded on the IO dispatcher.
    val data by produceState<Pair<List<AssetOwner>, Boolean>?>(null, assetId, refreshToken) {
        // Keying on refreshToken makes the owners reload after an edit even when assetId is unchanged.
        value = withContext(Dispatchers.IO) { loadOwners(store, assetId) }
    }
    // Nothing is drawn until the first load finishes; after that, earlier owners stay on screen
    // while a changed assetId or refreshToken reloads.
    val (owners, addsUp) = data ?: return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = stringResource(R.string.owners_edit)) { editing = true },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.field_owners),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        if (owners.isEmpty()) {
            Text(
                stringResource(R.string.owners_none),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyLarge,
            )
        } else {
            // A single owner is named alone; several owners each get their percentage.
            val text = owners.joinToString(", ") {
                if (owners.size == 1) it.person.name else "${it.person.name} ${percentText(it.percent)}"
            }
            Text(text, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
        }
        // This warning is independent of the branch above, so it can appear under "none" as well
        // as under a list of names.
        if (!addsUp) {
            Text(
                stringResource(R.string.owners_dont_add_up),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    if (editing) {
        // The dialog starts from the owners last loaded here.
        OwnersDialog(
            store = store,
            assetId = assetId,
            current = owners,
            onDone = { editing = false; onChanged() },
            onCancel = { editing = false },
        )
    }
}

// Percentages are rounded to two decimals and trim trailing zeros (70 not 70.00) but keep
// decimals (33.33).
fun percentText(percent: Double): String =
    BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "%"

/** The asset's owners and whether their stored shares add up; null when the read fails. */
private fun loadOwners(store: AssetlogStore, assetId: String): Pair<List<AssetOwner>, Boolean>? =
    runCatching { store.people.owners(assetId) to store.people.sharesAddUp(assetId) }
        .onFailure { Log.e("assetlog", "Could not load owners", it) }
        .getOrNull()

/**
 * The asset's owners and shares: a multi-owner picker (each chosen person gets a
 * "%"-of-value share that must total 100). An empty list marks the asset one person.
 *
 * `valid`, below, is the same gate the Save button enforces.
 */
@Composable
private fun OwnersDialog(
    store: AssetlogStore,
    assetId: String,
    current: List<AssetOwner>,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val rows = remember {
        // Seeded once from `current` when the dialog opens; later changes to `current` are not
        // picked up while it stays open. The "%" suffix is dropped so the field holds only the
        // number.
        current.map { ShareRow(it.person, percentText(it.percent).removeSuffix("%")) }.toMutableStateList()
    }
    val peopleRevision = remember { mutableIntStateOf(0) }
    // Starts as an empty list until the IO query returns. Bumping peopleRevision restarts the
    // producer and re-queries.
    val people = produceState(emptyList<Person>(), peopleRevision.intValue) {
        value = withContext(Dispatchers.IO) { peopleOfOrEmpty(store) }
    }
    val choosing = remember { mutableStateOf(false) }
    // The add-an-owner dialog is stacked over this one (see PersonDialog below).
    val adding = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }

    // A decimal comma is accepted as a point, so "33,33" parses as 33.33. A blank or non-numeric
    // entry becomes null, which fails the validity check.
    val shares = rows.map { it.percent.trim().replace(',', '.').toBigDecimalOrNull() }
    // Unparsed shares count as zero here so a running total still shows while a field is being
    // edited. Totals are compared with compareTo, because BigDecimal equals also compares scale
    // and would reject "100.00".
    val total = shares.fold(BigDecimal.ZERO) { acc, s -> acc + (s ?: BigDecimal.ZERO) }
    // Each share must be a real percentage up to two decimal places, and (unless
    // nobody is assigned) they must total 100 — matching the Save button's check.
    val valid = shares.all { it != null && it > BigDecimal.ZERO && it.scale() <= 2 } &&
        (rows.isEmpty() || total.compareTo(BigDecimal(100)) == 0)

    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(stringResource(R.string.owners_edit)) },
        text = { OwnersDialogContent(rows, total, valid, choosing, people, adding, failed) },
        confirmButton = { OwnersDialogSaveButton(scope, store, assetId, onDone, valid, rows, failed) },
        dismissButton = { OwnersDialogCancelButton(onCancel) },
    )

    // New people: add a person here and they become an owner right away.
    if (adding.value) {
        // Either completion path hands the person to addOwner, which ignores them if they
        // are already an owner.
        PersonDialog(
            store = store,
            existing = null,
            onSaved = { saved ->
                adding.value = false
                // Refresh the picker's list (the produceState above re-queries),
                // then add the new person to the owner set straight away.
                peopleRevision.intValue += 1
                addOwner(rows, saved)
            },
            onUseExisting = { existing ->
                adding.value = false
                addOwner(rows, existing)
            },
            onCancel = { adding.value = false },
        )
    }
}

// Adds a person as a new owner (ignored if already one), then re-spreads the shares.
private fun addOwner(rows: SnapshotStateList<ShareRow>, person: Person) {
    // Owners are matched by person id, so picking the same person again changes nothing.
    if (rows.any { it.person.id == person.id }) return
    rows.add(ShareRow(person, ""))
    splitEvenly(rows)
}

/** The shareholder editor: rows of person + percent, a menu to add owners, total shown. */
@Composable
private fun OwnersDialogContent(rows: SnapshotStateList<ShareRow>, total: BigDecimal, valid: Boolean, choosing: MutableState<Boolean>, people: State<List<Person>>, adding: MutableState<Boolean>, failed: MutableState<Boolean>) { Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text(stringResource(R.string.owners_body), style = MaterialTheme.typography.bodyMedium)
    for (row in rows) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(row.person.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            OutlinedTextField(
                value = row.percent,
                onValueChange = { row.percent = it },
                modifier = Modifier.width(110.dp),
                suffix = { Text("%") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            // Removing from the snapshot list recomposes the rows, and the removed person becomes
            // pickable again.
            TextButton(onClick = { rows.remove(row) }) { Text(stringResource(R.string.remove)) }
        }
    }
    // With no owners there is no total to show. The total turns the error colour whenever the
    // caller passes valid as false.
    if (rows.isNotEmpty()) {
        Text(
            stringResource(R.string.owners_total, percentText(total.toDouble())),
            color = if (valid) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The Box anchors the dropdown to the add button's top-left corner.
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(onClick = { choosing.value = true }) { Text(stringResource(R.string.owners_add)) }
            DropdownMenu(expanded = choosing.value, onDismissRequest = { choosing.value = false }) {
                // Only people who are not already among the owners can be picked.
                for (person in people.value.filter { person -> rows.none { it.person.id == person.id } }) {
                    DropdownMenuItem(
                        text = { Text(person.name) },
                        onClick = { chooseOwner(person, choosing, rows) },
                    )
                }
                // This entry closes the menu first (choosing set to false), then sets adding to
                // true, so the dropdown does not stay expanded over whatever adding shows.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.person_add)) },
                    onClick = { choosing.value = false; adding.value = true },
                )
            }
        }
        // Splitting is offered only for two or more owners; a single owner has nothing to share.
        if (rows.size > 1) {
            OutlinedButton(onClick = { splitEvenly(rows) }) { Text(stringResource(R.string.owners_split_evenly)) }
        }
    }
    // A generic message is shown while failed holds true.
    if (failed.value) {
        Text(stringResource(R.string.error_generic), color = MaterialTheme.colorScheme.error)
    }
} }

// Closes the person chooser and adds the picked person as a new owner row.
internal fun chooseOwner(
    person: Person,
    choosing: MutableState<Boolean>,
    rows: SnapshotStateList<ShareRow>,
) {
    // The chooser is closed before the row is added.
    choosing.value = false
    addOwner(rows, person)
}

@Composable
internal fun OwnersDialogSaveButton(
    scope: CoroutineScope,
    store: AssetlogStore,
    assetId: String,
    onDone: () -> Unit,
    valid: Boolean,
    rows: SnapshotStateList<ShareRow>,
    failed: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            scope.launch {
                // Clears the previous error so a retry doesn't show a stale message.
                failed.value = false
                val saved = try {
                    // Rows are converted to shares at click time, so edits made before Save are
                    // included. Only RuntimeException counts as a failed save, and other
                    // throwables escape the coroutine.
                    withContext(Dispatchers.IO) { store.people.setOwners(assetId, rows.map { it.share() }) }
                    true
                } catch (e: RuntimeException) {
                    false
                }
                // The dialog closes only after a successful save. On failure it stays open with
                // the error shown.
                if (saved) {
                    onDone()
                } else {
                    failed.value = true
                }
            }
        },
        enabled = valid,
    ) { Text(stringResource(R.string.save)) }
}

@Composable
internal fun OwnersDialogCancelButton(onCancel: () -> Unit) {
    TextButton(onClick = onCancel) { Text(stringResource(R.string.cancel)) }
}

// Spreads 100% across the given rows as evenly as possible, distributing any
// remainder one hundredth of a percent at a time so the shares still total exactly 100%.
private fun splitEvenly(rows: List<ShareRow>) {
    // An empty list returns early, which also avoids dividing by zero.
    if (rows.isEmpty()) return
    // Shares are counted in hundredths of a percent, so 10000 is 100%. With 3 rows, base is 3333
    // and remainder is 1, giving 33.34, 33.33 and 33.33.
    val base = 10000 / rows.size
    val remainder = 10000 % rows.size
    rows.forEachIndexed { i, row ->
        val hundredths = base + if (i < remainder) 1 else 0
        // The first `remainder` rows each get one extra hundredth, so the shares always total
        // exactly 10000. Any "%" suffix is dropped because the row keeps only the number.
        row.percent = percentText(hundredths / 100.0).removeSuffix("%")
    }
}


/** Add-or-edit person dialog. [existing] null → add; non-null → edit. [onMerge] (if set)
 *  shows a "Merge into another owner" action, and [onRemove] (if set) a "Delete owner" action.
 *  Adding a name that another person already has asks first: [onUseExisting] takes that person. */
@Composable
fun PersonDialog(
    store: AssetlogStore,
    existing: Person?,
    onSaved: (Person) -> Unit,
    onUseExisting: (Person) -> Unit = {},
    onCancel: () -> Unit,
    onRemove: (() -> Unit)? = null,
    onMerge: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    // Field text uses rememberSaveable and survives recreation. sameName and failed use remember,
    // so they reset.
    val name = rememberSaveable { mutableStateOf(existing?.name.orEmpty()) }
    val phone = rememberSaveable { mutableStateOf(existing?.phone.orEmpty()) }
    val email = rememberSaveable { mutableStateOf(existing?.email.orEmpty()) }
    val notes = rememberSaveable { mutableStateOf(existing?.notes.orEmpty()) }
    val sameName = remember { mutableStateOf<Person?>(null) }
    val failed = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onCancel,
        title = { personDialogTitle(existing) },
        text = {
            PersonDialogContent(
                name, phone, email, notes, onRemove, onMerge, sameName, onUseExisting,
                existing, scope, store, onSaved, failed,
            )
        },
        confirmButton = { personDialogSaveButton(name, phone, email, notes, existing, scope, store, onSaved, sameName, failed) },
        dismissButton = { personDialogCancelButton(onCancel) },
    )
}

/**
 * Adds or updates the person. A name that another person already has is refused (and shown in
 * sameName) unless [confirmDuplicate] says this is someone else. The field values are read once, before launching, so edits made while the save runs are not
 * saved.
 */
internal fun savePerson(
    existing: Person?,
    scope: CoroutineScope,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    emailState: MutableState<String>,
    notesState: MutableState<String>,
    onSaved: (Person) -> Unit,
    store: AssetlogStore,
    sameNameState: MutableState<Person?>,
    failedState: MutableState<Boolean>,
    confirmDuplicate: Boolean = false,
) {
    // Reuse the person's id when editing an existing person.
    val input = PersonInput(
        name = nameState.value,
        phone = phoneState.value,
        email = emailState.value,
        notes = notesState.value,
        memberId = existing?.memberId,
    )
    scope.launch {
        // The store call runs on the IO dispatcher. The result is handled back on the scope's own
        // context, so onSaved and the state writes happen there.
        withContext(Dispatchers.IO) {
            personSaveResult(existing, store, input, confirmDuplicate)
        }.onSuccess {
            onSaved(it)
        }.onFailure { e ->
            when (e) {
                is SameNameException -> sameNameState.value = e.existing
                else -> {
                    // Only errors other than a name clash are logged and set failed. A clash
                    // instead puts the existing person in sameName.
                    Log.e("assetlog", "Could not save person", e)
                    failedState.value = true
                }
            }
        }
    }
}

@Composable
internal fun personDialogTitle(existing: Person?) {
    Text(
        stringResource(
            if (existing == null) {
                R.string.person_new
            } else {
                R.string.person_edit
            },
        ),
    )
}

/** Adds [input] as a new person, or updates [existing]. */
private fun personSaveResult(
    existing: Person?,
    store: AssetlogStore,
    input: PersonInput,
    sameNameIsSomeoneElse: Boolean,
): Result<Person> = runCatching {
    if (existing == null) store.people.add(input, sameNameIsSomeoneElse) else store.people.update(existing.id, input)
}

@Composable
fun PersonDialogContent(
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    emailState: MutableState<String>,
    notesState: MutableState<String>,
    onRemove: (() -> Unit)?,
    onMerge: (() -> Unit)?,
    sameNameState: MutableState<Person?>,
    onUseExisting: (Person) -> Unit,
    existing: Person?,
    scope: CoroutineScope,
    store: AssetlogStore,
    onSaved: (Person) -> Unit,
    failedState: MutableState<Boolean>,
) {
    // The state holders come from the caller rather than being remembered here, so the save call
    // can read and write the same holders as the fields.
    var name by nameState
    var phone by phoneState
    var email by emailState
    var notes by notesState
    var sameName by sameNameState
    // This content only reads failed and never resets it; the error text stays until the holder is
    // changed elsewhere.
    val failed by failedState
    // Scrolling keeps the lower fields and buttons reachable when the warning is showing.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it; sameName = null },
            label = { Text(stringResource(R.string.person_name)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(value = phone, onValueChange = { phone = it },
            label = { Text(stringResource(R.string.person_phone)) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(value = email, onValueChange = { email = it },
            label = { Text(stringResource(R.string.person_email)) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        // Notes is not single-line, so it can take several lines.
        OutlinedTextField(value = notes, onValueChange = { notes = it },
            label = { Text(stringResource(R.string.field_notes)) },
            modifier = Modifier.fillMaxWidth(),
        )
        // The warning and its two buttons appear only while sameName holds a match.
        sameName?.let { match ->
            Text(
                stringResource(R.string.person_same_name, match.name),
                color = MaterialTheme.colorScheme.error,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(onClick = { onUseExisting(match) }) {
                    Text(stringResource(R.string.person_use_existing, match.name))
                }
                // Saves with confirmDuplicate set. This is the only call from this content that
                // passes true, so it runs only after a same-name match has been shown.
                TextButton(onClick = {
                    savePerson(
                        existing = existing, scope = scope, nameState = nameState,
                        phoneState = phoneState, emailState = emailState,
                        notesState = notesState, onSaved = onSaved, store = store,
                        sameNameState = sameNameState, failedState = failedState,
                        confirmDuplicate = true,
                    )
                }) { Text(stringResource(R.string.save_anyway)) }
            }
        }
        if (failed) {
            Text(stringResource(R.string.error_generic), color = MaterialTheme.colorScheme.error)
        }
        // A null callback hides its button, and the whole row is left out when both are null.
        if (onRemove != null || onMerge != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                onMerge?.let {
                    TextButton(onClick = it) { Text(stringResource(R.string.person_merge)) }
                }
                onRemove?.let {
                    TextButton(onClick = it) { Text(stringResource(R.string.remove)) }
                }
            }
        }
    }
}

// Save is only allowed once a name is entered and no other person already has it.
@Composable
private fun personDialogSaveButton(
    name: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    notes: MutableState<String>,
    existing: Person?,
    scope: CoroutineScope,
    store: AssetlogStore,
    onSaved: (Person) -> Unit,
    sameName: MutableState<Person?>,
    failed: MutableState<Boolean>,
) {
    // A name of only whitespace counts as empty, and any non-null sameName disables saving.
    val enabled = name.value.isNotBlank() && sameName.value == null
    // The state holders themselves are passed, so savePerson sees the field values as they
    // are at click time.
    TextButton(onClick = { savePerson(existing, scope, name, phone, email, notes, onSaved, store, sameName, failed, false) }, enabled = enabled) {
        Text(stringResource(R.string.save))
    }
}

/**
 * Cancel only calls onCancel and leaves the field states untouched.
 */
@Composable
private fun personDialogCancelButton(onCancel: () -> Unit) {
    TextButton(onCancel) { Text(stringResource(R.string.cancel)) }
}

// Keeps the screen's state, loads holdings and people, and shows the add, edit, remove and
// merge dialogs.
@Composable
fun WhoHasWhatScreen(
    store: AssetlogStore,
    onOpenAsset: (String) -> Unit,
    onChanged: () -> Unit,
    onBack: () -> Unit,
) {
    // Routes system back to onBack instead of the default back behaviour.
    BackHandler(onBack = onBack)
    // Tied to this composition, so removal and merge work started here is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Bumped on every change so that holdings and people are loaded again.
    val revision = remember { mutableIntStateOf(0) }
    // Null until the first load finishes, so "not loaded yet" stays distinct from an empty list.
    // Keying on revision reruns the load whenever it is bumped.
    val holdings = produceState<List<Holding>?>(null, revision.value) {
        // The store read runs on the IO dispatcher to keep it off the main thread.
        value = withContext(Dispatchers.IO) { store.people.holdings() }
    }
    // Starts empty rather than null, so merge is not offered until people have loaded and there
    // are at least two.
    val people = produceState<List<Person>>(emptyList(), revision.value) {
        value = withContext(Dispatchers.IO) { peopleOfOrEmpty(store) }
    }

    // The holder being edited in the dialog, or null once it's closed.
    val editing = remember { mutableStateOf<Person?>(null) }
    // The top bar sets this to open the add dialog.
    val adding = remember { mutableStateOf(false) }
    // The holder pending removal (for the confirm dialog), and the holder being merged.
    val removing = remember { mutableStateOf<Person?>(null) }
    val merging = remember { mutableStateOf<Person?>(null) }

    Scaffold(
        topBar = { WhoHasWhatTopBar(onBack, adding) },
    ) { padding ->
        WhoHasWhatContent(onOpenAsset, people, holdings, editing, padding)
    }

    // Add-a-holder dialog, starting blank.
    if (adding.value) {
        PersonDialog(
            store = store,
            existing = null,
            onSaved = { adding.value = false; notifyChanged(onChanged, revision) },
            onUseExisting = { adding.value = false },
            onCancel = { adding.value = false },
        )
    }

    // Edit-a-holder dialog, pre-filled. Remove prompts for confirmation.
    editing.value?.let { person ->
        // Merge folds the holder into another; only worth offering when there is another holder.
        val mergeTo = if (people.value.size > 1) { { requestMerge(person, editing, merging) } } else null
        // A null onMerge is passed when there is no other holder to merge into.
        PersonDialog(
            store = store,
            existing = person,
            onSaved = { editing.value = null; notifyChanged(onChanged, revision) },
            onCancel = { editing.value = null },
            onRemove = { requestRemove(person, editing, removing) },
            onMerge = mergeTo,
        )
    }

    // Confirm before deleting a holder.
    removing.value?.let { person ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            confirmButton = {
                TextButton(onClick = { confirmRemove(scope, removing, store, person, onChanged, revision) }) {
                    Text(stringResource(R.string.remove))
                }
            },
            dismissButton = {
                TextButton(onClick = { removing.value = null }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.person_remove_title, person.name)) },
            text = { Text(stringResource(R.string.person_remove_body)) },
        )
    }

    // Merge dialog for the chosen holder.
    merging.value?.let { source ->
        AlertDialog(
            onDismissRequest = { merging.value = null },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { merging.value = null }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.person_merge_title, source.name)) },
            text = { mergeCandidates(scope, store, source, onChanged, people, merging, revision) },
        )
    }
}

/** The register's top bar: back, the title and "add person". */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WhoHasWhatTopBar(onBack: () -> Unit, adding: MutableState<Boolean>) {
    TopAppBar(
        title = { Text(stringResource(R.string.who_has_what)) },
        navigationIcon = { BackButton(onBack) },
        actions = { TextButton(onClick = { adding.value = true }) { Text(stringResource(R.string.person_add)) } },
    )
}

/**
 * "Who has what" — every asset grouped under the person who holds it, followed by the
 * people with nothing assigned. Tapping a person edits them; tapping an asset opens it.
 */
@Composable
private fun WhoHasWhatContent(
    onOpenAsset: (String) -> Unit,
    people: State<List<Person>>,
    holdings: State<List<Holding>?>,
    editing: MutableState<Person?>,
    padding: PaddingValues,
) {
    val currentPeople by people
    val currentHoldings by holdings
    val holding = currentHoldings ?: return
    // Nothing is drawn in the body while holdings is still null.
    LazyColumn(Modifier.fillMaxSize().padding(padding)) {
        item { SectionLabel(stringResource(R.string.field_owners)) }
        holding.forEach { h ->
            item {
                // An owner row, tappable to edit the person. The unowned
                // ("no owner") group has no person to edit.
                val owner = h.person
                ListItem(
                    headlineContent = {
                        Text(owner?.name ?: stringResource(R.string.owners_no_owner),
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.primary)
                    },
                    supportingContent = { Text(pluralCount(h.assets.size)) },
                    modifier = if (owner != null) Modifier.clickable(onClickLabel = stringResource(R.string.person_edit)) { openEditor(owner, editing) } else Modifier,
                )
            }
            // Keys must be unique across the whole LazyColumn. Prefixing the holder's id
            // keeps an asset distinct if it appears in more than one group, and the
            // no-owner group yields a "null/" prefix.
            items(h.assets, key = { "${h.person?.id}/${it.asset.id}" }) { oa ->
                AssetListItem(oa, onClick = { onOpenAsset(oa.asset.id) })
            }
            item { HorizontalDivider() }
        }
        // People with nothing currently assigned — tap to edit.
        val unassigned = currentPeople.filter { p -> holding.none { it.person?.id == p.id } }
        if (unassigned.isNotEmpty()) {
            item { SectionLabel(stringResource(R.string.owners_section_unassigned)) }
            items(unassigned, key = { it.id }) { p ->
                ListItem(
                    headlineContent = { Text(p.name, style = MaterialTheme.typography.titleMedium) },
                    supportingContent = { Text(stringResource(R.string.who_has_what_no_assets)) },
                    modifier = Modifier.clickable { openEditor(p, editing) },
                )
            }
        }
    }
}

/** One asset of a holding: its name, where it is, and the holder's share when it is shared. */
@Composable
private fun AssetListItem(oa: OwnedAsset, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(oa.asset.name) },
        supportingContent = oa.asset.locationLabel?.let { { Text(it) } },
        trailingContent = if (oa.percent < 100.0) { { Text(percentText(oa.percent)) } } else null,
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/**
 * n is passed twice: once to pick the plural form and once as the format argument, so 3 picks the
 * "other" form and shows 3.
 */
@Composable
private fun pluralCount(n: Int): String =
    pluralStringResource(R.plurals.label_asset_count, n, n)

/** Opens a person's editor. */
private fun openEditor(
    person: Person,
    editing: MutableState<Person?>,
) {
    editing.value = person
}

/** Closes the editor and asks to confirm removing [person]. */
private fun requestRemove(
    person: Person,
    editing: MutableState<Person?>,
    removing: MutableState<Person?>,
) {
    // Editing is cleared before removing is set, so the editor and the remove confirmation are
    // never both set.
    editing.value = null
    removing.value = person
}

/** Closes the editor and opens the merge picker for [person]. */
private fun requestMerge(
    person: Person,
    editing: MutableState<Person?>,
    merging: MutableState<Person?>,
) {
    editing.value = null
    merging.value = person
}

/** Closes the remove confirmation and removes [person] in [scope]. */
private fun confirmRemove(
    scope: CoroutineScope,
    removing: MutableState<Person?>,
    store: AssetlogStore,
    person: Person,
    reload: () -> Unit,
    revision: MutableIntState,
) {
    // Removing is cleared before the launch, so the confirmation is gone while the removal runs in
    // the coroutine.
    removing.value = null
    scope.launch { removePersonFromAssets(store, person, reload, revision) }
}

/** Closes the merge picker and merges [duplicate] into [keep] in [scope]. */
private fun mergeInto(
    scope: CoroutineScope,
    merging: MutableState<Person?>,
    store: AssetlogStore,
    duplicate: Person,
    keep: Person,
    reload: () -> Unit,
    revision: MutableIntState,
) {
    merging.value = null
    // Merging shares revision with removal, so both reload the screen through the same
    // counter.
    scope.launch { mergeDuplicates(store, duplicate, keep, reload, revision) }
}

/** Lists everyone except [duplicate] as a target to merge into. */
@Composable
private fun mergeCandidates(
    scope: CoroutineScope,
    store: AssetlogStore,
    duplicate: Person,
    reload: () -> Unit,
    people: State<List<Person>>,
    merging: MutableState<Person?>,
    revision: MutableIntState,
) {
    Column {
        Text(stringResource(R.string.person_merge_body))
        // People are compared by id, so a person equal by id to the duplicate is never offered as
        // a merge target.
        people.value.asSequence()
            .filter { it.id != duplicate.id }
            .forEach { p ->
                ListItem(
                    headlineContent = { Text(p.name) },
                    modifier = Modifier.clickable(
                        onClick = remember(scope, store, duplicate, p, reload) {
                            { mergeInto(scope, merging, store, duplicate, p, reload, revision) }
                        },
                    ),
                )
            }
    }
}

/** Bumps the screen's own revision, which reloads its lists, and tells the caller. */
private fun notifyChanged(onChanged: () -> Unit, revision: MutableIntState) {
    revision.intValue += 1
    onChanged()
}

/** Everyone on record; empty when the read fails. */
private fun peopleOfOrEmpty(store: AssetlogStore): List<Person> =
    runCatching { store.people.list() }
        .onFailure { Log.e("assetlog", "Could not load people", it) }
        .getOrDefault(emptyList())

/** Removes [person], unlinking them from every asset they owned, then reloads. */
private suspend fun removePersonFromAssets(
    store: AssetlogStore,
    person: Person,
    reload: () -> Unit,
    revision: MutableIntState,
) {
    val removed = withContext(Dispatchers.IO) {
        runCatching { store.people.remove(person.id) }
            .onFailure { Log.e("assetlog", "Could not remove person", it) }
            .isSuccess
    }
    if (removed) notifyChanged(reload, revision)
}

/** Folds [duplicate] into [keep]: their assets and shares follow [keep]. Then reloads. */
private suspend fun mergeDuplicates(
    store: AssetlogStore,
    duplicate: Person,
    keep: Person,
    reload: () -> Unit,
    revision: MutableIntState,
) {
    val merged = withContext(Dispatchers.IO) {
        runCatching { store.people.merge(duplicate.id, keep.id) }
            .onFailure { Log.e("assetlog", "Could not merge people", it) }
            .isSuccess
    }
    if (merged) notifyChanged(reload, revision)
}
