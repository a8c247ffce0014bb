package au.solraro.assetlog.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Person
import kotlinx.coroutines.CoroutineScope

@Composable
fun PersonDialogContent(
    nameDelegate: MutableState<String>,
    phoneDelegate: MutableState<String>,
    emailDelegate: MutableState<String>,
    notesDelegate: MutableState<String>,
    onRemove: (() -> Unit)?,
    onMerge: (() -> Unit)?,
    sameNameDelegate: MutableState<Person?>,
    onUseExisting: (Person) -> Unit,
    existing: Person?,
    scope: CoroutineScope,
    store: AssetlogStore,
    onSaved: (Person) -> Unit,
    failedDelegate: MutableState<Boolean>,
) {
    // The state holders come from the caller rather than being remembered here, so the save call
    // can read and write the same holders as the fields.
    var name by nameDelegate
    var phone by phoneDelegate
    var email by emailDelegate
    var notes by notesDelegate
    var sameName by sameNameDelegate
    // This content only reads failed and never resets it; the error text stays until the holder is
    // changed elsewhere.
    val failed by failedDelegate
    // Scrolling keeps the lower fields and buttons reachable when the warning is showing.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it; sameName = null },
            label = { Text(stringResource(R.string.person_name_label)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(value = phone, onValueChange = { phone = it },
            label = { Text(stringResource(R.string.person_phone_label)) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(value = email, onValueChange = { email = it },
            label = { Text(stringResource(R.string.person_email_label)) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        // Notes is not single-line, so it can take several lines.
        OutlinedTextField(value = notes, onValueChange = { notes = it },
            label = { Text(stringResource(R.string.person_notes_label)) },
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
                    personDialogSave(
                        existing = existing, scope = scope, nameDelegate = nameDelegate,
                        phoneDelegate = phoneDelegate, emailDelegate = emailDelegate,
                        notesDelegate = notesDelegate, onSaved = onSaved, store = store,
                        sameNameDelegate = sameNameDelegate, failedDelegate = failedDelegate,
                        confirmDuplicate = true,
                    )
                }) { Text(stringResource(R.string.person_add_duplicate)) }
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
                    TextButton(onClick = it) { Text(stringResource(R.string.person_remove)) }
                }
            }
        }
    }
}
