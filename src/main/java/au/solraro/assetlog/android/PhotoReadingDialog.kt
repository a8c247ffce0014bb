package au.solraro.assetlog.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.MeterRow
import au.solraro.assetlog.data.ServiceText

/**
 * Offers the meter reading read off a photo for [meter] of the asset [assetName]: the [suggested]
 * readings to choose from, the first filled in, editable before saving. A reading the store finds
 * implausible asks first ("save anyway"). [onSaved] gets true once the reading is logged;
 * [onDismiss] leaves it unsaved and opens the asset.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PhotoReadingDialog(
    store: AssetlogStore,
    assetName: String,
    meter: MeterRow,
    suggested: List<Double>,
    onSaved: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val value = remember { mutableStateOf(suggested.firstOrNull()?.let(ServiceText::number).orEmpty()) }
    val confirming = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.photo_reading_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.photo_reading_asset) + ": " + assetName + " · " + meter.name)
                meter.latestValue?.let { Hint(stringResource(R.string.reading_last, meter.latestText)) }
                if (suggested.isEmpty()) Hint(stringResource(R.string.photo_match_no_reading))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    suggested.forEach { reading ->
                        val text = ServiceText.number(reading)
                        FilterChip(
                            selected = value.value == text,
                            onClick = { value.value = text; confirming.value = false },
                            label = { Text(ServiceText.amount(reading, meter.unitText)) },
                        )
                    }
                }
                OutlinedTextField(
                    value = value.value,
                    onValueChange = { value.value = it; confirming.value = false },
                    label = { Text(stringResource(R.string.reading_value)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Hint(stringResource(R.string.photo_reading_note))
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy.value && typedNumber(value.value) != null,
                onClick = photoReadingSaveAction(
                    stringResource(R.string.error_generic), scope, value, error, busy, onSaved, store, meter, confirming,
                ),
            ) { Text(stringResource(if (confirming.value) R.string.save_anyway else R.string.photo_reading_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.photo_reading_open)) } },
    )
}
