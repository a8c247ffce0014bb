package au.solraro.assetlog.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import au.solraro.assetlog.data.Holding
import au.solraro.assetlog.data.OwnedAsset
import au.solraro.assetlog.data.Person
import kotlinx.coroutines.launch

/**
 * Only exactly 1 takes the singular string. Zero and every other count use the formatted plural.
 */
@Composable
private fun pluralCount(n: Int): String =
    if (n == 1) stringResource(R.string.person_one_asset) else stringResource(R.string.person_n_assets, n)

/**
 * "Who has what" — every asset grouped under the person who holds it, followed by the
 * people with nothing assigned. Tapping a person edits them; tapping an asset opens it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WhoHasWhatScreen(
    totp: TOTPStore,
    reauth: ConfirmBiometric,
    people: State<List<Person>>,
    holdings: State<List<Holding>?>,
    onBack: () -> Unit,
    onChanged: () -> Unit,
    onOpenAsset: (OwnedAsset) -> Unit,
) {
    // Bumping revision changes the key below, so everything remembered inside it (open dialogs and
    // their drafts) is discarded and rebuilt after each saved change.
    var revision by remember { mutableIntStateOf(0) }
    key(revision) {
        val currentPeople by people
        val currentHoldings by holdings
        var editing by remember { mutableStateOf<Person?>(null) }
        var adding by remember { mutableStateOf(false) }
        var removing by remember { mutableStateOf<Person?>(null) }
        var merging by remember { mutableStateOf<Person?>(null) }
        // Every successful edit, add, delete or merge goes through here. The key change already
        // clears the dialog flags, and the explicit resets after it in the callbacks keep that
        // true regardless.
        fun changed() { revision += 1; onChanged() }
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.evidence_bundle_who)) },
                    navigationIcon = { BackButton(onBack) },
                    actions = { TextButton(onClick = { adding = true }) { Text(stringResource(R.string.nav_person)) } },
                )
            },
        ) { pv ->
            val holding = currentHoldings ?: return@Scaffold
            // Nothing is drawn in the body while holdings is still null.
            LazyColumn(Modifier.fillMaxSize().padding(pv)) {
                item { SectionLabel(stringResource(R.string.owners_section_holders)) }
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
                            modifier = if (owner != null) Modifier.clickable(onClickLabel = stringResource(R.string.person_edit)) { editing = owner } else Modifier,
                        )
                    }
                    // Keys must be unique across the whole LazyColumn. Prefixing the holder's id
                    // keeps an asset distinct if it appears in more than one group, and the
                    // no-owner group yields a "null/" prefix.
                    items(h.assets, key = { "${h.person?.id}/${it.asset.id}" }) { oa ->
                        AssetListItem(oa, onClick = { onOpenAsset(oa) })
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
                            supportingContent = { Text(stringResource(R.string.assets_no_assets)) },
                            modifier = Modifier.clickable { editing = p },
                        )
                    }
                }
            }
        }
        // onMerge clears editing before setting merging, so only one dialog is shown at a time. It
        // skips changed(), because a revision bump here would wipe merging before the merge dialog
        // opened.
        editing?.let { p ->
            EditOwnerDialog(p, totp, reauth, onDismiss = { editing = null }, onSaved = { changed(); editing = null }, onDelete = { changed(); editing = null }, onMerge = { editing = null; merging = p })
        }
        if (adding) AddPersonDialog(onDismiss = { adding = false }, onSaved = { changed(); adding = false })
        removing?.let { p ->
            ConfirmDeleteDialog(
                title = stringResource(R.string.confirm_remove_person_title),
                message = stringResource(R.string.confirm_remove_person_body, p.name),
                totp = totp, reauth = reauth,
                onDismiss = { removing = null },
                onConfirm = { changed(); removing = null },
            )
        }
        // Merge candidates exclude the source person. onMerged, and with it changed(), runs only
        // when mergePerson reports true, so after a failed merge, merging stays set.
        merging?.let { from ->
            MergePersonDialog(from, people = currentPeople, totp = totp, reauth = reauth, onDismiss = { merging = null }, onMerged = { changed(); merging = null })
        }
    }
}

// ── Add / merge dialogs ───────────────────────────────────────────────────────

@Composable private fun AddPersonDialog(onDismiss: () -> Unit, onSaved: () -> Unit) {
    val store = LocalStore.current
    val scope = rememberCoroutineScope()
    // The error appears only after the first submit. failed is cleared before each attempt, and
    // the same "required" text covers both a blank name and a rejected save.
    var attempted by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var d by remember { mutableStateOf(PersonDraft()) }
    SheetForm(
        title = stringResource(R.string.nav_person),
        errorText = if (attempted && (d.name.isBlank() || failed)) stringResource(R.string.required) else null,
        onDismiss = onDismiss,
        onPrimary = { attempted = true; failed = false; scope.launch { if (addPerson(store, d)) { Sfx.play(Sfx.Kind.SUCCESS); onSaved() } else { failed = true; Sfx.play(Sfx.Kind.ERROR) } } },
    ) { PersonFields(d, { d = it }) }
}

/** Dialog for merging two people. */
@Composable private fun MergePersonDialog(
    from: Person,
    people: List<Person>,
    totp: TOTPStore,
    reauth: ConfirmBiometric,
    onDismiss: () -> Unit,
    onMerged: () -> Unit,
) {
    val store = LocalStore.current
    val scope = rememberCoroutineScope()
    var into by remember { mutableStateOf<Person?>(null) }
    // Gate the merge behind reauthentication before committing.
    RequiresReauth({ into?.let { MutationScope(Policy.merge.reauth, PolicyDefaults.scope.sample(from), PolicyDefaults.scope.sample(it)) } }, totp = totp, reauth = reauth) { merge ->
    ChoiceDialog(
        title = stringResource(R.string.person_merge),
        message = stringResource(R.string.owners_merge_body, from.name),
        options = people.filter { it.id != from.id },
        label = { it.name },
        onDismiss = onDismiss,
    ) { other ->
        mergePerson(store, from, other, merge) { if (it) onMerged() }
    }
    }
}
