package au.solraro.assetlog.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Person
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    removeProgress: MutableIntState,
) {
    // Removing is cleared before the launch, so the confirmation is gone while the removal runs in
    // the coroutine.
    removing.value = null
    scope.launch { removePersonFromAssets(store, person, reload, removeProgress) }
}

/** Closes the merge picker and merges [duplicate] into [keep] in [scope]. */
private fun mergeInto(
    scope: CoroutineScope,
    merging: MutableState<Person?>,
    store: AssetlogStore,
    duplicate: Person,
    keep: Person,
    reload: () -> Unit,
    removeProgress: MutableIntState,
) {
    merging.value = null
    // Merging shares removeProgress with removal, so both report progress through the same
    // counter.
    scope.launch { mergeDuplicates(store, duplicate, keep, reload, removeProgress) }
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
    removeProgress: MutableIntState,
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
                            { mergeInto(scope, merging, store, duplicate, p, reload, removeProgress) }
                        },
                    ),
                )
            }
    }
}
