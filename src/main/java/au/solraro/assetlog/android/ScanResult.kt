/*
 * Builds the dialog that presents an AssetScan and the text helpers it uses. ScanResultDialog
 * reads the scan's mismatches, fields, price and sources. It draws label and value pairs through
 * ScanRow, names mismatched fields through fieldLabel and formats the estimate through priceText.
 * valueText reuses priceText for foreign currencies and formats local amounts itself.
 * scanFailureMessage maps each failure reason to a string resource for callers. None of this code
 * keeps state, and everything that calls stringResource must run inside a composition.
 */
package au.solraro.assetlog.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import au.solraro.assetlog.data.LocalCurrency
import au.solraro.assetlog.scan.AssetScan
import au.solraro.assetlog.scan.ScanConfidence
import au.solraro.assetlog.scan.ScanFailure
import au.solraro.assetlog.scan.ScanField
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Shows a scan result: mismatches with the entered fields, the detected fields, a price
 * estimate and its sources. Filling is only offered when there is something to fill.
 */
@Composable
fun ScanResultDialog(
    scan: AssetScan,
    canFill: Boolean,
    onFill: () -> Unit,
    onAcceptMismatches: () -> Unit,
    onClose: () -> Unit,
    onAddSummary: (() -> Unit)? = null,
) {
    // Read here in composable scope, because the clickable lambda further down runs outside
    // composition and cannot read a CompositionLocal.
    val linkHandler = LocalUriHandler.current

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.scan_result_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The whole mismatch section, including its accept button, appears only when the
                // scan disagrees with at least one entered field; accepting is left to the caller.
                if (scan.mismatches.isNotEmpty()) {
                    Text(
                        stringResource(R.string.scan_mismatch_title),
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                    // Each row puts the field's label, the entered value and the scanned value
                    // into one formatted string resource.
                    scan.mismatches.forEach { mismatch ->
                        Text(
                            stringResource(
                                R.string.scan_mismatch_row,
                                stringResource(fieldLabel(mismatch.field)),
                                mismatch.entered,
                                mismatch.seen,
                            ),
                        )
                    }
                    TextButton(onClick = onAcceptMismatches) {
                        Text(stringResource(R.string.scan_mismatch_accept))
                    }
                }

                scan.summary?.let { Text(it) }

                // The add-to-notes button exists only when the caller supplies a callback, so
                // passing null hides it.
                onAddSummary?.let { add ->
                    TextButton(onClick = add) {
                        Text(stringResource(R.string.scan_add_to_notes))
                    }
                }

                ScanRow(stringResource(R.string.field_category), scan.category)
                ScanRow(stringResource(R.string.field_make), scan.make)
                ScanRow(stringResource(R.string.field_model), scan.model)
                ScanRow(stringResource(R.string.field_serial), scan.serialNumber)
                // A missing year stays null, so ScanRow draws nothing for it instead of an empty
                // row.
                ScanRow(stringResource(R.string.field_year), scan.year?.toString())

                // Estimated price, or a placeholder when there is none.
                ScanRow(
                    stringResource(R.string.scan_estimate),
                    priceText(scan.priceLow, scan.priceHigh, scan.currency)
                        ?: stringResource(R.string.scan_no_price),
                )
                // The basis text for the estimate appears only when the scan provides one.
                scan.priceBasis?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // Only LOW confidence shows a warning; any other confidence level adds nothing.
                if (scan.confidence == ScanConfidence.LOW) {
                    Text(
                        stringResource(R.string.scan_confidence_low),
                        color = MaterialTheme.colorScheme.error,
                    )
                }

                if (scan.sources.isNotEmpty()) {
                    Text(
                        stringResource(R.string.scan_sources),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // At most five sources are listed, and a source without a title shows its raw
                    // URL.
                    scan.sources.take(5).forEach { source ->
                        val label = source.title ?: source.url
                        Text(
                            label,
                            textDecoration = TextDecoration.Underline,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.clickable {
                                // Any exception from openUri is discarded, so tapping a link that
                                // cannot be opened does nothing.
                                runCatching { linkHandler.openUri(source.url) }
                            },
                        )
                    }
                }

                // This footer matches the confirm button: the caveat goes with the fill button,
                // and the nothing-to-fill notice goes with its absence.
                Text(
                    stringResource(
                        if (canFill) R.string.scan_caveat else R.string.scan_nothing_to_fill,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            if (canFill) {
                // Only this button triggers onFill, and it is not drawn when canFill is false.
                TextButton(onClick = onFill) {
                    Text(stringResource(R.string.scan_fill))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text(stringResource(R.string.scan_close)) }
        },
    )
}

@Composable
private fun ScanRow(label: String, value: String?) {
    // A null value draws nothing at all, label included.
    if (value == null) return
    Column {
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * A value range. In a foreign currency it is formatted by [priceText]; in the local currency
 * each bound is the local symbol followed by a whole-number figure, and equal bounds collapse
 * into one. Null when neither bound is present.
 */
@Composable
fun valueText(low: Double?, high: Double?, currencyCode: String, local: String): String? {
    // Amounts in a currency other than the local one go through priceText unchanged.
    if (currencyCode != local) return priceText(low, high, currencyCode)

    // A code not found in LocalCurrency falls back to the code plus a space, so a bound of 1200
    // reads as the code followed by "1,200".
    val symbol = LocalCurrency.entries.firstOrNull { it.code == local }?.symbol ?: "$local "
    val wholeNumbers = NumberFormat.getIntegerInstance(Locale.getDefault())
    // Duplicates are removed after formatting, so near-equal bounds also merge. With low 499.6 and
    // high 500.4, both round to "500" and only one part remains.
    val parts = listOfNotNull(low, high).map { "$symbol${wholeNumbers.format(it)}" }.distinct()
    // listOfNotNull yields at most two entries, so the else branch always has exactly a low part
    // and a high part.
    return when (parts.size) {
        0 -> null
        1 -> parts[0]
        else -> stringResource(R.string.scan_estimate_range, parts[0], parts[1])
    }
}

/**
 * Formats a price range in the given ISO currency (AUD when none is given), omitting absent
 * bounds and appending the code when the formatted text does not already contain it.
 */
@Composable
fun priceText(priceLow: Double?, priceHigh: Double?, currencyCode: String?): String? {
    // A null code means AUD, both for the formatter and for the suffix check below.
    val code = currencyCode ?: "AUD"
    val formatter = NumberFormat.getCurrencyInstance(Locale.getDefault()).apply {
        // Currency.getInstance throws on an unknown code; catching it leaves the locale's default
        // currency on the formatter, and the code is still appended later.
        runCatching { currency = Currency.getInstance(code) }
        // Whole amounts only: 1234.56 is formatted as 1,235 with the currency symbol.
        maximumFractionDigits = 0
    }
    val lowText = priceLow?.let { formatter.format(it) }
    val highText = priceHigh?.let { formatter.format(it) }
    val text = when {
        // A range is shown only when both bounds exist and their formatted texts differ; equal
        // texts or a single bound give one amount, and no bounds give null.
        lowText != null && highText != null && lowText != highText ->
            stringResource(R.string.scan_estimate_range, lowText, highText)
        else -> lowText ?: highText
    } ?: return null
    // The code is added when the symbol does not already spell it out, so "$1,200" becomes "$1,200
    // AUD".
    return if (text.contains(code)) text else "$text $code"
}

/**
 * The when covers every ScanField with no else branch, so a new field makes this function fail to
 * compile until it gets a label.
 */
private fun fieldLabel(field: ScanField): Int = when (field) {
    ScanField.CATEGORY -> R.string.field_category
    ScanField.MAKE -> R.string.field_make
    ScanField.MODEL -> R.string.field_model
    ScanField.SERIAL_NUMBER -> R.string.field_serial
    ScanField.YEAR -> R.string.field_year
    ScanField.NOTES -> R.string.field_notes
}

/**
 * This is the same exhaustive mapping as fieldLabel, so each new ScanFailure also needs its own
 * message resource.
 */
fun scanFailureMessage(reason: ScanFailure): Int = when (reason) {
    ScanFailure.INVALID_KEY -> R.string.scan_failed_key
    ScanFailure.RATE_LIMITED -> R.string.scan_failed_limit
    ScanFailure.UNREADABLE -> R.string.scan_failed_unreadable
    ScanFailure.SERVICE -> R.string.scan_failed_service
    ScanFailure.FREE_LIMIT -> R.string.scan_failed_free_limit
}
