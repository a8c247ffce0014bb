package au.solraro.assetlog.android

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetInput
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.scan.GeminiScan
import au.solraro.assetlog.scan.ScanFailed
import au.solraro.assetlog.scan.ScanRetry
import au.solraro.assetlog.scan.ScanSucceeded
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The AI value scan of a saved asset ([form] is its id): starts a scan in [ScanQueue], follows it,
 * and once it has a result offers the result dialog, whose fill and mismatch actions write to the
 * stored asset. Scanning needs the stored asset, so it is off while [enabled] is false (unsaved
 * edits). After a write, [onAttached] reports the change and [onCancel] leaves the form, whose
 * fields no longer match the asset.
 */
@Composable
fun AssetScanButton(
    store: AssetlogStore,
    keys: GeminiKeyStore,
    form: String,
    refreshToken: Int,
    enabled: Boolean,
    onAttached: () -> Unit,
    onCancel: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val job = ScanQueue.jobs.collectAsState().value[form]
    val scannable by produceState(false, form, refreshToken) {
        value = withContext(Dispatchers.IO) { isScannable(store, form) }
    }
    val asset by produceState<Asset?>(null, form, refreshToken, job) {
        value = withContext(Dispatchers.IO) { runCatching { store.assets.get(form) }.getOrNull() }
    }
    // Free scans work without a key, so a missing key alone does not block scanning.
    val aiAvailable = remember(refreshToken) { keys.get() != null || GeminiScan.freeScansAvailable }
    var showing by remember { mutableStateOf(false) }
    val result = ((job as? ScanJob.Finished)?.outcome as? ScanSucceeded)?.scan

    /** Writes what [change] makes of the stored asset, then reports it and leaves the form. */
    fun attach(change: (Asset) -> AssetInput) {
        scope.launch {
            val stored = withContext(Dispatchers.IO) { runCatching { store.assets.get(form) }.getOrNull() }
            if (stored == null) {
                Log.w("assetlog", "Scan result for a missing asset")
                return@launch
            }
            if (applyScan(store, form, change(stored))) {
                showing = false
                onAttached()
                onCancel()
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { ScanQueue.start(store, keys, form) },
                enabled = enabled && scannable && aiAvailable && job !is ScanJob.Running,
            ) { Text(stringResource(R.string.scan_button)) }
            if (result != null) {
                OutlinedButton(onClick = { showing = true }) { Text(stringResource(R.string.scan_result_title)) }
            }
        }
        when {
            !enabled -> Hint(stringResource(R.string.scan_save_first))
            !aiAvailable -> Hint(stringResource(R.string.scan_needs_key))
        }
        AssetScanStatus(form)
    }

    val shown = asset
    if (showing && result != null && shown != null) {
        ScanResultDialog(
            scan = result,
            canFill = result.fieldsToFill(shown).isNotEmpty(),
            onFill = { attach(result::fillEmptyFields) },
            onAcceptMismatches = { attach(result::acceptMismatches) },
            onClose = { showing = false },
            onAddSummary = if (result.canAddSummaryToNotes(shown)) ({ attach(result::addSummaryToNotes) }) else null,
        )
    }
}

/**
 * The card that follows the asset's scan in [ScanQueue.jobs]: queued, working (with the wait
 * before a retry and why the last try failed), then ready with the estimate, or ended with the
 * reason. A finished card can be closed. Nothing shows when the asset has no scan.
 */
@Composable
fun AssetScanStatus(assetId: String) {
    val job = ScanQueue.jobs.collectAsState().value[assetId] ?: return
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            when (job) {
                is ScanJob.Running -> {
                    val retryAt = job.retryAt
                    when {
                        retryAt != null -> {
                            // Counts down each second until the retry.
                            val left by produceState(secondsUntil(retryAt), retryAt) {
                                while (value > 0) {
                                    delay(1_000)
                                    value = secondsUntil(retryAt)
                                }
                            }
                            Working(stringResource(R.string.scan_retry_wait, left, job.attempt, ScanRetry.MAX_ATTEMPTS))
                        }
                        job.waiting -> Text(stringResource(R.string.scan_queued), style = MaterialTheme.typography.titleSmall)
                        job.attempt > 1 -> Working(stringResource(R.string.scan_retrying, job.attempt, ScanRetry.MAX_ATTEMPTS))
                        else -> Working(stringResource(R.string.scan_working))
                    }
                    job.lastFailure?.let {
                        Text(stringResource(scanFailureMessage(it.reason)), color = MaterialTheme.colorScheme.error)
                    }
                }
                is ScanJob.Finished -> {
                    when (val outcome = job.outcome) {
                        is ScanSucceeded -> {
                            Text(stringResource(R.string.scan_ready), style = MaterialTheme.typography.titleSmall)
                            Text(
                                priceText(outcome.scan.priceLow, outcome.scan.priceHigh, outcome.scan.currency)
                                    ?: stringResource(R.string.scan_no_price),
                            )
                        }
                        is ScanFailed -> {
                            Text(stringResource(R.string.scan_ended), style = MaterialTheme.typography.titleSmall)
                            Text(stringResource(scanFailureMessage(outcome.reason)), color = MaterialTheme.colorScheme.error)
                        }
                    }
                    TextButton(onClick = { ScanQueue.dismiss(assetId) }) { Text(stringResource(R.string.scan_close)) }
                }
            }
        }
    }
}

private fun secondsUntil(time: Long): Int =
    ((time - System.currentTimeMillis() + 999) / 1_000).toInt().coerceAtLeast(0)
