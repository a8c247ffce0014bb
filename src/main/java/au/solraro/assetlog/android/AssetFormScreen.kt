package au.solraro.assetlog.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetInput
import au.solraro.assetlog.data.Location
import au.solraro.assetlog.scan.FormFields

/**
 * The add and edit form. [fields] gets the text fields to fill from a photo; [photoSource] gets
 * whether the form has unsaved changes. An existing asset can also be archived or restored
 * ([onSetArchived] with the archived state wanted, since restoring counts against the plan) and
 * deleted. [onSave]'s second argument is called when the save fails.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssetFormScreen(
    existing: Asset?,
    onDiscard: () -> Unit,
    onSave: (AssetInput, () -> Unit) -> Unit,
    onSetArchived: (Boolean) -> Unit,
    onDelete: () -> Unit,
    knownCategories: List<String>,
    knownLocations: List<String>,
    savedLocations: List<Location>,
    photoSource: @Composable (Boolean) -> Unit,
    fields: @Composable (FormFields, (FormFields) -> Unit) -> Unit,
) {
    val start = remember(existing) { formFieldsOf(existing) }
    val startLocation = existing?.locationLabel.orEmpty()
    val startPrice = existing?.purchasePrice?.let(::plainNumber).orEmpty()
    var form by remember(existing) { mutableStateOf(start) }
    var location by remember(existing) { mutableStateOf(startLocation) }
    var price by remember(existing) { mutableStateOf(startPrice) }
    // Set once a save is tried, so errors show only after that.
    var tried by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    val year = form.year.trim().takeIf { it.isNotEmpty() }?.toIntOrNull()
    val yearBad = form.year.isNotBlank() && year == null
    val amount = AmountInput.parse(price)
    val priceBad = amount == AmountInput.INVALID
    val dirty = form != start || location != startLocation || price != startPrice

    fun save() {
        tried = true
        if (form.name.isBlank() || yearBad || priceBad) return
        failed = false
        val input = AssetInput(
            name = form.name,
            category = form.category.ifBlank { null },
            templateId = existing?.templateId,
            locationLabel = location.ifBlank { null },
            make = form.make.ifBlank { null },
            model = form.model.ifBlank { null },
            serialNumber = form.serialNumber.ifBlank { null },
            year = year,
            notes = form.notes.ifBlank { null },
            staleReadingDays = existing?.staleReadingDays,
            purchasePrice = amount,
        )
        onSave(input) { failed = true }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(if (existing == null) R.string.new_asset else R.string.edit_asset)) },
                navigationIcon = {
                    IconButton(onClick = onDiscard) { Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.cancel)) }
                },
                // A blank name is refused: the form cannot be saved without one.
                actions = { TextButton(onClick = ::save, enabled = form.name.isNotBlank()) { Text(stringResource(R.string.save)) } },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The AI scan works on the saved asset's photos, so it is offered once the asset exists.
            if (existing != null) photoSource(dirty)
            fields(form) { form = it }
            Field(form.name, { form = form.copy(name = it) }, R.string.field_name, error = (tried || form.name != start.name) && form.name.isBlank())
            LabelField(LabelKind.CATEGORY, form.category, knownCategories) { form = form.copy(category = it) }
            LabelField(LabelKind.LOCATION, location, knownLocations, saved = savedLocations) { location = it }
            Field(form.make, { form = form.copy(make = it) }, R.string.field_make)
            Field(form.model, { form = form.copy(model = it) }, R.string.field_model)
            Field(form.serialNumber, { form = form.copy(serialNumber = it) }, R.string.field_serial, KeyboardCapitalization.Characters)
            Field(
                form.year, { form = form.copy(year = it) }, R.string.field_year,
                keyboard = KeyboardType.Number, error = yearBad, errorText = R.string.error_year,
            )
            Field(
                price, { price = it }, R.string.field_purchase_price,
                keyboard = KeyboardType.Decimal, error = priceBad, errorText = R.string.error_amount,
            )
            OutlinedTextField(
                value = form.notes,
                onValueChange = { form = form.copy(notes = it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.field_notes)) },
                minLines = 3,
            )
            if (failed) Text(stringResource(R.string.error_generic), color = MaterialTheme.colorScheme.error)
            if (existing != null) {
                OutlinedButton(onClick = { onSetArchived(!existing.isArchived) }, Modifier.fillMaxWidth()) {
                    Text(stringResource(if (existing.isArchived) R.string.unarchive else R.string.archive))
                }
                Hint(stringResource(R.string.archive_note))
                TextButton(
                    onClick = { confirmDelete = true },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text(stringResource(R.string.delete_asset)) }
            }
        }
    }

    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(stringResource(R.string.delete_asset_title)) },
            text = { Text(stringResource(R.string.delete_asset_body)) },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; onDelete() }) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** One line of the form, with its error line under it while [error] holds. */
@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: Int,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.Sentences,
    keyboard: KeyboardType = KeyboardType.Text,
    error: Boolean = false,
    errorText: Int? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        isError = error,
        supportingText = if (error && errorText != null) {
            { Text(stringResource(errorText)) }
        } else null,
        keyboardOptions = KeyboardOptions(capitalization = capitalization, keyboardType = keyboard),
        singleLine = true,
    )
}

/** The form's text as the asset holds it; all empty for a new asset. */
private fun formFieldsOf(asset: Asset?) = FormFields(
    name = asset?.name.orEmpty(),
    category = asset?.category.orEmpty(),
    make = asset?.make.orEmpty(),
    model = asset?.model.orEmpty(),
    serialNumber = asset?.serialNumber.orEmpty(),
    year = asset?.year?.toString().orEmpty(),
    notes = asset?.notes.orEmpty(),
)

/** A stored amount as typed: no trailing ".0" on whole numbers. */
private fun plainNumber(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
