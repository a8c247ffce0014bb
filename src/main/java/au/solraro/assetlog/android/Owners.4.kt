package au.solraro.assetlog.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Person
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    shares: List<OwnerShare>,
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
                    store.setOwnership(assetId, shares, rows.map { it.share() })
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
    ) { Text("Save") }
}

@Composable
internal fun OwnersDialogCancelButton(onCancel: () -> Unit) {
    TextButton(onClick = onCancel) { Text("Cancel") }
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
 *  shows a "Merge into another owner" action, and [onRemove] (if set) a "Delete owner" action. */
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
    var name by rememberSaveable { mutableStateOf(existing?.name.orEmpty()) }
    var phone by rememberSaveable { mutableStateOf(existing?.phone.orEmpty()) }
    var email by rememberSaveable { mutableStateOf(existing?.email.orEmpty()) }
    var notes by rememberSaveable { mutableStateOf(existing?.notes.orEmpty()) }
    var sameName by remember { mutableStateOf<Person?>(null) }
    var failed by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(if (existing == null) "Add person or organisation" else "Edit person or organisation") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Nudge toward reuse: a similar name may already exist. Hidden when editing existing.
                if (existing == null && name.trim().length >= 2) {
                    // Runs only when adding and the trimmed name has at least two characters. The
                    // untrimmed text is passed to the search.
                    val matches by store.findSimilarPeople(name).collectAsState(initial = emptyList())
                    // Hide the warning once the name is an exact match — that case is handled by the
                    // "use this existing owner" path below.
                    val similar = matches.filterNot { it.name.trim().equals(name.trim(), ignoreCase = true) }
                    if (similar.isNotEmpty()) {
                        Text("Similar owners already exist — consider editing one:", style = MaterialTheme.typography.labelMedium)
                        similar.forEach { p ->
                            Text(
                                buildString { append(p.name); if (p.notes != null) append(" — ").append(p.notes) },
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it; sameName = null; failed = false },
                    label = { Text("Name or organisation") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(value = phone, onValueChange = { phone = it; failed = false }, label = { Text("Phone") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = email, onValueChange = { email = it; failed = false }, label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = notes, onValueChange = { notes = it; failed = false }, label = { Text("Notes (shown next to the name when choosing)") }, modifier = Modifier.fillMaxWidth())
                if (failed) {
                    Text("Couldn't save the owner — try again.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
                }
                // Offer the ambiguous owner that shares this exact name instead of a duplicate.
                sameName?.let { dup ->
                    Text("“${dup.name}” already exists. Use that owner instead?", style = MaterialTheme.typography.labelMedium)
                    // onUseExisting defaults to a no-op, so callers that omit it get a button that
                    // does nothing.
                    TextButton(onClick = { onUseExisting(dup) }) { Text("Use this existing owner") }
                }
                if (onMerge != null) {
                    TextButton(onClick = onMerge) { Text("Merge into another owner") }
                }
                if (onRemove != null) {
                    TextButton(onClick = onRemove) { Text("Delete owner") }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = name.isNotBlank(), onClick = {
                scope.launch {
                    val existingByName = store.findPersonByName(name)
                    // The name clash only blocks adding. When editing, a matching name falls
                    // through to the upsert.
                    if (existing == null && existingByName != null) {
                        // Nothing is saved here. The user must pick the existing owner or change
                        // the name, and changing it clears this prompt.
                        sameName = existingByName  // ambiguous: don't silently create a duplicate
                    } else {
                        failed = false
                        // Blank optional fields are stored as null, not as empty strings. Saved
                        // and Deduped both hand the resulting person to onSaved.
                        when (val result = store.upsertPerson(
                            id = existing?.id,
                            name = name,
                            phone = phone.ifBlank { null },
                            email = email.ifBlank { null },
                            notes = notes.ifBlank { null },
                        )) {
                            is SaveResult.Saved -> onSaved(result.person)
                            is SaveResult.Deduped -> onSaved(result.person)
                        }
                    }
                }
            }) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text("Cancel") }
        },
    )
}
