package au.solraro.assetlog.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import au.solraro.assetlog.data.Person
import java.math.BigDecimal

/** The shareholder editor: rows of person + percent, a menu to add owners, total shown. */
@Composable
private fun ownersDialogLambda21(rows: SnapshotStateList<ShareRow>, total: BigDecimal, valid: Boolean, choosing: MutableState<Boolean>, people: State<List<Person>>, adding: MutableState<Boolean>, failed: MutableState<Boolean>) { Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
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
            TextButton(onClick = { rows.remove(row) }) { Text(stringResource(R.string.owners_remove)) }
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
            OutlinedButton(onClick = { ownersDialogLambda8(choosing, true) }) { Text(stringResource(R.string.owners_add)) }
            DropdownMenu(expanded = ownersDialogLambda7(choosing), onDismissRequest = { ownersDialogLambda8(choosing, false) }) {
                // Only people who are not already among the owners can be picked.
                for (person in ownersDialogLambda5(people).filter { person -> rows.none { it.person.id == person.id } }) {
                    DropdownMenuItem(
                        text = { Text(person.name) },
                        onClick = { ownersDialogLambda21Item(person, choosing, rows) },
                    )
                }
                // This entry closes the menu first (choosing set to false), then sets adding to
                // true, so the dropdown does not stay expanded over whatever adding shows.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.people_manage)) },
                    onClick = { ownersDialogLambda8(choosing, false); ownersDialogLambda11(adding, true) },
                )
            }
        }
        // Splitting is offered only for two or more owners; a single owner has nothing to share.
        if (rows.size > 1) {
            OutlinedButton(onClick = { splitEvenly(rows) }) { Text(stringResource(R.string.owners_distribute)) }
        }
    }
    // A generic message is shown while failed holds true.
    if (ownersDialogLambda13(failed)) {
        Text(stringResource(R.string.error_generic), color = MaterialTheme.colorScheme.error)
    }
} }
