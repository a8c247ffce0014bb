/*
 * Shows the app's settings as one scrolling column. While a label kind or the owners register is
 * open, that screen replaces the column entirely. Stored values are read off the main thread
 * through produceState, keyed on a local revision; each save here, the backup section included,
 * bumps that revision so the values are read again. The AI key section keeps its own state:
 * whether a key is saved is read again whenever keyRevision changes, ownKey is the switch as
 * shown, and entry holds the typed text.
 */
package au.solraro.assetlog.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.LocalCurrency
import au.solraro.assetlog.data.MeterUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Currency, distance unit, the total value, the own AI key, labels, owners, the plan and backups.
 * Labels and the owners register open over it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    store: AssetlogStore,
    keys: GeminiKeyStore,
    onChanged: () -> Unit,
    onViewPlan: () -> Unit,
    onOpenAddress: (String) -> Unit,
    onOpenRegister: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Saves run in this scope, so they are cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the open sub-screen across configuration changes; LabelKind is an
    // enum, and a saved state bundle can hold it.
    var managing by rememberSaveable { mutableStateOf<LabelKind?>(null) }
    var register by rememberSaveable { mutableStateOf(false) }
    // Because of the early return, none of the state below is remembered while a sub-screen is
    // open. Coming back therefore starts from revision 0 and loads every value again.
    managing?.let { kind ->
        ManageLabelsScreen(store, kind, onChanged, onOpenAddress) { managing = null }
        return
    }
    if (register) {
        WhoHasWhatScreen(store, onOpenRegister, onChanged) { register = false }
        return
    }

    // Bumped by each save here, so the values below are read again.
    var revision by remember { mutableIntStateOf(0) }
    // Until the load finishes, no currency entry matches, and the button shows the raw code.
    val currency by produceState("", revision) { value = withContext(Dispatchers.IO) { loadCurrencyCode(store) } }
    // The value stays null until it is loaded, so no unit chip is selected before then.
    val distance by produceState<MeterUnit?>(null, revision) { value = withContext(Dispatchers.IO) { loadDistanceUnit(store) } }
    // The value stays null until it is loaded; the switch tests for == true, so it reads off in
    // the meantime.
    val showsTotal by produceState<Boolean?>(null, revision) { value = withContext(Dispatchers.IO) { loadShowsTotalValue(store) } }
    // This is bumped after a key is saved or cleared, so that saved is read again.
    val keyRevision = remember { mutableIntStateOf(0) }
    // hasKey is called during composition, but only again when keyRevision changes.
    val saved = remember(keyRevision.intValue) { hasKey(keys) }
    // This is seeded from saved on first composition only. Later changes to saved do not move it,
    // which is why the clearing helper for the switch is given ownKey to reset.
    val ownKey = rememberSaveable { mutableStateOf(saved) }
    // The typed key is held with remember, not rememberSaveable, so it does not survive a
    // configuration change.
    val entry = remember { mutableStateOf("") }
    // This is passed to the save helper. While it is true, the field is marked as an error and the
    // error message shows beneath it.
    val keyFailed = remember { mutableStateOf(false) }
    var choosingCurrency by remember { mutableStateOf(false) }

    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.settings)) }, navigationIcon = { BackButton(onBack) }) },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SectionLabel(stringResource(R.string.settings_currency_heading))
            Hint(stringResource(R.string.settings_currency_body))
            Box {
                OutlinedButton({ choosingCurrency = true }) {
                    Text(LocalCurrency.entries.firstOrNull { it.code == currency }?.label ?: currency)
                }
                DropdownMenu(choosingCurrency, { choosingCurrency = false }) {
                    LocalCurrency.entries.forEach { choice ->
                        DropdownMenuItem(text = { Text(choice.label) }, onClick = {
                            choosingCurrency = false
                            scope.launch {
                                // revision is bumped only after saveCurrency returns, so the
                                // values are read again once the new currency is stored.
                                saveCurrency(store, choice)
                                revision++
                                onChanged()
                            }
                        })
                    }
                }
            }

            SectionLabel(stringResource(R.string.settings_units_heading))
            Hint(stringResource(R.string.settings_units_body))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only kilometres and miles are offered here; hours is a meter unit but not a
                // distance.
                listOf(MeterUnit.KILOMETRES to R.string.meter_unit_km, MeterUnit.MILES to R.string.meter_unit_mi).forEach { (unit, name) ->
                    FilterChip(
                        selected = distance == unit,
                        onClick = {
                            scope.launch {
                                saveDistanceUnit(store, unit)
                                revision++
                                onChanged()
                            }
                        },
                        label = { Text(stringResource(name)) },
                    )
                }
            }

            SwitchRow(R.string.settings_show_total, showsTotal == true) { on ->
                scope.launch {
                    // This save is given onChanged itself, unlike the currency and unit saves,
                    // which call it after bumping revision.
                    saveShowsTotalValue(store, on, onChanged)
                    revision++
                }
            }
            Hint(stringResource(R.string.settings_show_total_body))

            SectionLabel(stringResource(R.string.settings_ai_heading))
            Hint(stringResource(R.string.settings_ai_body))
            SwitchRow(R.string.settings_own_key, ownKey.value) { on ->
                when {
                    // Turning the switch on only reveals the entry field; nothing is stored until
                    // the key is saved.
                    on -> ownKey.value = true
                    // Turning it off drops the saved key, so scans go back to the free ones.
                    saved -> scope.launch { clearGeminiKeyAndResetOwnKey(keys, ownKey, keyRevision) }
                    else -> ownKey.value = false
                }
            }
            Hint(stringResource(R.string.settings_own_key_body))
            // With a key saved, a remove button replaces the field. The field shows only while the
            // switch is on and no key is saved.
            if (ownKey.value && saved) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.settings_key_saved))
                    Spacer(Modifier.weight(1f))
                    // This clears the key and the typed text but leaves the switch on, so once
                    // saved reads false the entry field returns.
                    TextButton({ scope.launch { clearGeminiKeyAndEntry(keys, entry, keyRevision) } }) {
                        Text(stringResource(R.string.settings_remove_key))
                    }
                }
            } else if (ownKey.value) {
                OutlinedTextField(
                    value = entry.value,
                    onValueChange = { entry.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.settings_key_field)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
                    isError = keyFailed.value,
                )
                if (keyFailed.value) Text(stringResource(R.string.settings_key_error), color = MaterialTheme.colorScheme.error)
                // The button stays disabled while the entry is blank or only whitespace.
                OutlinedButton(
                    enabled = entry.value.isNotBlank(),
                    onClick = { scope.launch { saveGeminiKey(keys, entry, keyFailed, keyRevision) } },
                ) { Text(stringResource(R.string.settings_save_key)) }
            }

            SectionLabel(stringResource(R.string.settings_labels_heading))
            Hint(stringResource(R.string.settings_labels_body))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // There is one button per LabelKind. Choosing one sets managing, and the next
                // composition swaps in ManageLabelsScreen.
                LabelKind.entries.forEach { kind ->
                    OutlinedButton({ managing = kind }) { Text(stringResource(kind.manageTitle)) }
                }
            }

            SectionLabel(stringResource(R.string.settings_owners_heading))
            Hint(stringResource(R.string.settings_owners_body))
            // Setting register makes the next composition show the owners register in place of
            // this column.
            OutlinedButton({ register = true }) { Text(stringResource(R.string.who_has_what)) }

            SectionLabel(stringResource(R.string.settings_plan_heading))
            OutlinedButton(onViewPlan) { Text(stringResource(R.string.settings_plan_button)) }

            // The backup section's callback makes all the values above be read again and reports
            // the change.
            BackupSection(store) { revision++; onChanged() }
        }
    }
}

@Composable
private fun SwitchRow(label: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles, so the label is what a tap (or a screen reader) acts on.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(label), Modifier.weight(1f))
        // The Switch is given no change handler, so it is not a second touch target; the row's
        // toggleable handles every tap.
        Switch(checked, null)
    }
}
