package au.solraro.assetlog.android

import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Holding
import au.solraro.assetlog.data.Person
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
        value = withContext(Dispatchers.IO) { store.holdings() }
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
            person = null,
            onSave = { adding.value = false; notifyChanged(onChanged, revision) },
            onSaveAndAddAnother = { adding.value = false },
            onDismiss = { adding.value = false },
        )
    }

    // Edit-a-holder dialog, pre-filled. Remove prompts for confirmation.
    editing.value?.let { person ->
        // Merge folds the holder into another; only worth offering when there is another holder.
        val mergeTo = if (people.value.size > 1) { { startMerge(person, editing, merging) } } else null
        // A null onMerge is passed when there is no other holder to merge into.
        PersonDialog(
            store = store,
            person = person,
            onSave = { editing.value = null; notifyChanged(onChanged, revision) },
            onDismiss = { editing.value = null },
            onRemove = { startRemoval(person, editing, removing) },
            onMerge = mergeTo,
        )
    }

    // Confirm before deleting a holder.
    removing.value?.let { person ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            confirmButton = {
                TextButton(onClick = { confirmRemoval(scope, removing, store, person, onChanged, revision) }) {
                    Text(stringResource(R.string.person_remove_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { removing.value = null }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.person_remove_title, person.name)) },
            text = { Text(stringResource(R.string.person_remove_message)) },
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
            text = { MergeDialogText(scope, store, source, onChanged, people, merging, revision) },
        )
    }
}
