package au.solraro.assetlog.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.HistoryRow
import au.solraro.assetlog.data.MeterRow
import au.solraro.assetlog.data.TaskRow
import au.solraro.assetlog.data.ValueFigure
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The sections of the asset detail page. revision is one counter shared by every section here.
// Each reads it as its refresh token or marker and increments it after a change, so an edit in one
// section makes all the others reload too.

/** The photos at the head of the page, and the state of a valuation scan of them. */
@Composable
internal fun DetailHeader(store: AssetlogStore, detail: String, revision: MutableIntState) {
    AssetPhotos(
        store = store,
        assetId = detail,
        refreshToken = revision.intValue,
        onChanged = { revision.intValue += 1 },
    )
    // AssetScanStatus gets no revision value, so that counter does not refresh it.
    AssetScanStatus(assetId = detail)
}

/** The owners line under the value. */
@Composable
internal fun DetailValueSection(store: AssetlogStore, detail: String, revision: MutableIntState): Unit = AssetOwnersSection(
    store = store,
    assetId = detail,
    refreshToken = revision.intValue,
    onChanged = { revision.intValue += 1 },
)

@Composable
internal fun DetailServicingSection(
    store: AssetlogStore,
    detail: String,
    setPage: (AssetPage?) -> Unit,
    revision: MutableIntState,
): Unit = AssetServiceSummary(
    store = store,
    assetId = detail,
    refreshToken = revision.intValue,
    onChanged = { revision.intValue += 1 },
    onViewServicing = { setPage(AssetPage.SERVICING) },
)

/** The meters, then the asset's QR tag with its short code. */
@Composable
internal fun DetailExtraSection(store: AssetlogStore, detail: String, revision: MutableIntState) {
    AssetMeterRows(
        store = store,
        detail = detail,
        marker = revision.intValue,
        onPost = { revision.intValue += 1 },
    )
    val asset by produceState<Asset?>(null, detail, revision.intValue) {
        value = withContext(Dispatchers.IO) { runCatching { store.assets.get(detail) }.getOrNull() }
    }
    asset?.let { shown ->
        SectionLabel(stringResource(R.string.section_tag))
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            TagQr(shown.shortCode, shown.name)
            Text(stringResource(R.string.tag_code), style = MaterialTheme.typography.labelMedium)
            Text(shown.shortCode, style = MaterialTheme.typography.titleMedium)
            Text(
                stringResource(R.string.tag_code_note),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The asset's current value in the settings currency, prefixed with "≈" when the figure is a
 * midpoint or a conversion. Null while loading or when there is no valuation.
 */
@Composable
internal fun currentValueText(store: AssetlogStore, detail: String, revision: Int): String? {
    val figure by produceState<Pair<ValueFigure, String>?>(null, detail, revision) {
        value = withContext(Dispatchers.IO) { currentValueFigure(store, detail) }
    }
    return figure?.let { (shown, local) ->
        valueText(shown.amount, null, shown.currency, local)?.let { if (shown.isApproximate) "≈ $it" else it }
    }
}

/** The asset's meters with their latest readings, each with a button to log a new reading. */
@Composable
fun AssetMeterRows(store: AssetlogStore, detail: String, marker: Int, onPost: () -> Unit) {
    val meters by produceState(emptyList<MeterRow>(), detail, marker) {
        value = withContext(Dispatchers.IO) { runCatching { store.servicing.meters(detail) }.getOrDefault(emptyList()) }
    }
    var logging by remember { mutableStateOf<MeterRow?>(null) }
    // An asset without meters shows no section at all; meters are added on the servicing page.
    if (meters.isEmpty()) return
    SectionLabel(stringResource(R.string.section_meters))
    meters.forEach { row ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(row.name, style = MaterialTheme.typography.bodyLarge)
                Text(
                    row.latestOnIso?.let { stringResource(R.string.meter_latest_on, row.latestText, it) } ?: row.latestText,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            TextButton(onClick = { logging = row }) { Text(stringResource(R.string.meter_log)) }
        }
    }
    logging?.let { meter ->
        ReadingDialog(store, meter) { saved ->
            logging = null
            if (saved) onPost()
        }
    }
}

/** The next task due and the latest service, with the way to the servicing page. */
@Composable
fun AssetServiceSummary(
    store: AssetlogStore,
    assetId: String,
    refreshToken: Int,
    onChanged: () -> Unit,
    onViewServicing: () -> Unit,
) {
    val summary by produceState<Pair<TaskRow?, HistoryRow?>?>(null, assetId, refreshToken) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                store.servicing.tasks(assetId).firstOrNull() to store.servicing.history(assetId).firstOrNull()
            }.getOrDefault(null to null)
        }
    }
    val (next, last) = summary ?: return
    SectionLabel(stringResource(R.string.section_next_service))
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        if (next == null) {
            Text(stringResource(R.string.schedule_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            Text(next.task.title, style = MaterialTheme.typography.bodyLarge)
            Text(next.dueText, style = MaterialTheme.typography.bodySmall, color = dueColour(next))
        }
        last?.let {
            Text(
                stringResource(R.string.task_last_done_on),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text("${it.record.title} · ${it.completedOnIso}", style = MaterialTheme.typography.bodySmall)
        }
        TextButton(onClick = onViewServicing) { Text(stringResource(R.string.servicing_open)) }
    }
}

@Composable
private fun dueColour(row: TaskRow) =
    if (row.status == au.solraro.assetlog.scheduling.DueStatus.OVERDUE) MaterialTheme.colorScheme.error
    else MaterialTheme.colorScheme.onSurfaceVariant
