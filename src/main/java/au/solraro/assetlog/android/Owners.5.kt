package au.solraro.assetlog.android

import android.util.Log
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Person
import au.solraro.assetlog.data.PersonInput
import au.solraro.assetlog.data.SameNameException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The field values are read once, before launching, so edits made while the save runs are not
 * saved.
 */
private fun savePerson(
    existing: Person?,
    scope: CoroutineScope,
    name: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    notes: MutableState<String>,
    onSaved: (Person) -> Unit,
    store: AssetlogStore,
    sameName: MutableState<Person?>,
    failed: MutableState<Boolean>,
    sameNameIsSomeoneElse: Boolean = false,
) {
    // Reuse the person's id when editing an existing person.
    val input = PersonInput(
        name = name.value,
        phone = phone.value,
        email = email.value,
        notes = notes.value,
        memberId = existing?.memberId,
    )
    scope.launch {
        // The store call runs on the IO dispatcher. The result is handled back on the scope's own
        // context, so onSaved and the state writes happen there.
        withContext(Dispatchers.IO) {
            personSaveResult(existing, store, input, sameNameIsSomeoneElse)
        }.onSuccess {
            onSaved(it)
        }.onFailure { e ->
            when (e) {
                is SameNameException -> sameName.value = e.existing
                else -> {
                    // Only errors other than a name clash are logged and set failed. A clash
                    // instead puts the existing person in sameName.
                    Log.e("assetlog", "Could not save person", e)
                    failed.value = true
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
