package au.solraro.assetlog.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Person
import kotlinx.coroutines.CoroutineScope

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
    val saving = false
    // A name of only whitespace counts as empty, and any non-null sameName disables saving.
    val enabled = name.value.isNotBlank() && sameName.value == null
    // The state holders themselves are passed, so personDialogSave sees the field values as they
    // are at click time.
    TextButton(onClick = { personDialogSave(existing, scope, name, phone, email, notes, onSaved, store, sameName, failed, saving) }, enabled = enabled) {
        Text(stringResource(R.string.action_save))
    }
}

/**
 * Cancel only calls onCancel and leaves the field states untouched.
 */
@Composable
private fun personDialogCancelButton(onCancel: () -> Unit) {
    TextButton(onCancel) { Text(stringResource(R.string.action_cancel)) }
}
