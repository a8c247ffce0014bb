package au.solraro.assetlog.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.solraro.assetlog.data.AssetOwner
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Person
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    val people by produceState(emptyList<Person>(), peopleRevision.intValue) {
        value = withContext(Dispatchers.IO) { store.listPeople() }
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

    // Adds a person as a new owner (ignored if already one), then re-spreads the shares.
    fun addOwner(person: Person) {
        // Owners are matched by person id, so picking the same person again changes nothing.
        if (rows.any { it.person.id == person.id }) return
        rows.add(ShareRow(person, ""))
        splitEvenly(rows)
    }

    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Owners") },
        text = {
            Column {
                Text(
                    "Who owns this. Shares must total 100%; leave none for one owner.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                rows.forEachIndexed { index, row ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            row.person.name,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        OutlinedTextField(
                            value = row.percent,
                            onValueChange = { row.percent = it },
                            label = { Text("%") },
                            singleLine = true,
                            modifier = Modifier.width(104.dp),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                        // Removing an owner does not re-spread the remaining shares, so the total
                        // can drop below 100 and Save stays disabled until the shares are fixed.
                        TextButton(onClick = { rows.removeAt(index) }) { Text("Remove") }
                    }
                }
                Text(
                    text = if (rows.isEmpty()) {
                        "One person: the whole value."
                    } else {
                        "Total: ${valueText(total)}%" +
                            if (total.compareTo(BigDecimal(100)) == 0) "" else " (must be 100)"
                    },
                    color = if (valid) {
                        Color.Unspecified
                    } else {
                        MaterialTheme.colorScheme.error
                    },
                )
                Spacer(Modifier.height(4.dp))
                TextButton(onClick = { choosing.value = true }) { Text("Add an owner") }
                // Surface a failed save rather than swallowing it silently.
                if (failed.value) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Couldn't save shares. Check they total 100 (up to two decimals), then try again.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            if (choosing.value) {
                // The search hides people who already own the asset, recomputed from the current
                // rows, so every pick is a new owner.
                SearchPickerDialog(
                    title = "Add an owner",
                    noun = "people",
                    items = people,
                    search = { list, q ->
                        val owned = rows.map { r -> r.person.id }.toSet()
                        list.filter { s -> s.id !in owned && (q.isBlank() || s.name.contains(q, ignoreCase = true)) }
                    },
                    itemKey = { it.id },
                    label = { it.name },
                    onPick = { p ->
                        choosing.value = false
                        addOwner(p)
                    },
                    onCreate = {
                        choosing.value = false
                        adding.value = true
                    },
                    createLabel = "Add a person",
                    onDismiss = { choosing.value = false },
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = valid,
                onClick = {
                    val toSave = rows.mapIndexed { i, row -> row.person.id to shares[i]!! }
                    scope.launch {
                        // toSave is built before the launch, so edits made during the save don't
                        // change what is stored. The !! used for it relies on Save being enabled
                        // only while every share parses.
                        val ok = withContext(Dispatchers.IO) { store.setAssetOwners(assetId, toSave) }
                        if (ok) {
                            onDone()
                        } else {
                            // On failure the dialog stays open with the entered shares kept, so
                            // they can be corrected and saved again.
                            failed.value = true
                        }
                    }
                },
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text("Close") } },
    )

    // New people: add a person here and they become an owner right away.
    if (adding.value) {
        // Either completion path hands the saved person to addOwner, which ignores them if they
        // are already an owner.
        PersonDialog(
            store = store,
            initial = null,
            onDone = { saved ->
                adding.value = false
                // Refresh the picker's list (the produceState above re-queries),
                // then add the new person to the owner set straight away.
                peopleRevision.intValue += 1
                addOwner(saved)
            },
            onDoneAndAdd = { saved ->
                adding.value = false
                addOwner(saved)
            },
            onCancel = { adding.value = false },
        )
    }
}
