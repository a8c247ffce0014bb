/*
 * Builds the Due tab from one background read of the store. Due tasks and stale meters are fetched
 * together on the IO dispatcher whenever revision changes, then laid out in a single lazy list.
 * Tasks are split under one heading per DueStatus, in the enum's declaration order, and the stale
 * meters follow under their own heading. Rows pass only the asset id to the callbacks, so the
 * caller decides where opening or logging leads. Meter labels fall back to their unit's name, and
 * last-read times show as dates in the device's time zone.
 */
package au.solraro.assetlog.android

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.MeterUnit
import au.solraro.assetlog.data.StaleMeter
import au.solraro.assetlog.scheduling.DueStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * The "Due" tab: every active task grouped from overdue to upcoming, then the meters that have
 * not been read for too long. Tapping a row opens its asset; "log" opens it in service mode.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DueScreen(
    store: AssetlogStore,
    revision: Int,
    onOpen: (String) -> Unit,
    onLogAction: (String) -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Null until read; a failed read is logged and shows as nothing due.
    val due by produceState<DueData?>(null, revision) {
        value = withContext(Dispatchers.IO) {
            // Both lists come from one runCatching, so if either read throws, neither list is
            // shown and the screen falls back to two empty lists.
            runCatching { DueData(store.servicing.dueTasks(), store.servicing.staleMeters()) }
                .onFailure { Log.e("assetlog", "Could not load what is due", it) }
                .getOrElse { DueData(emptyList(), emptyList()) }
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.due_title)) },
                actions = {
                    IconButton(onClick = onOpenSettings) {
                        Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.settings))
                    }
                },
            )
        },
    ) { padding ->
        val data = due ?: return@Scaffold
        // Reached only once the read has finished; until then due is null and the body returns
        // early, so only the top bar shows and the empty message never flashes during loading.
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // The empty message needs both lists empty; a screen with only stale meters shows just
            // their section.
            if (data.tasks.isEmpty() && data.stale.isEmpty()) {
                item {
                    Text(stringResource(R.string.due_empty_title), Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.due_empty_body), Modifier.padding(horizontal = 16.dp))
                }
            }
            // The rows come sorted by urgency; each status gets its own heading.
            DueStatus.entries.forEach { status ->
                val rows = data.tasks.filter { it.status == status }
                // A status with no tasks gets no heading, and within a status the rows keep the
                // order the store returned.
                if (rows.isNotEmpty()) {
                    item { Heading(stringResource(status.heading())) }
                    // Keying by task id lets the list keep each row's place when a reload changes
                    // the rows around it.
                    items(rows, key = { it.task.id }) { row ->
                        ListItem(
                            headlineContent = { Text(row.task.title) },
                            supportingContent = {
                                Text(listOfNotNull(row.asset.name, row.componentName, row.dueText).joinToString(" · "))
                            },
                            trailingContent = {
                                TextButton(onClick = { onLogAction(row.asset.id) }) { Text(stringResource(R.string.history_log)) }
                            },
                            modifier = Modifier.clickable { onOpen(row.asset.id) },
                        )
                    }
                }
            }
            // Stale meter rows have no log button; tapping one opens its asset, where a reading
            // can be logged.
            if (data.stale.isNotEmpty()) {
                item { Heading(stringResource(R.string.due_stale_heading)) }
                items(data.stale, key = { it.meter.id }) { stale ->
                    ListItem(
                        headlineContent = { Text(stale.asset.name) },
                        supportingContent = { Text("${stale.meterName()} · ${stale.lastRead()}") },
                        modifier = Modifier.clickable { onOpen(stale.asset.id) },
                    )
                }
            }
        }
    }
}

/** A status heading, indented like the rows under it. */
@Composable
private fun Heading(text: String) {
    Box(Modifier.padding(horizontal = 16.dp)) { SectionLabel(text) }
}

/**
 * The when is exhaustive over the enum, so a new DueStatus does not compile until it is given a
 * heading here.
 */
private fun DueStatus.heading(): Int = when (this) {
    DueStatus.OVERDUE -> R.string.due_overdue
    DueStatus.DUE_SOON -> R.string.due_soon
    DueStatus.UPCOMING -> R.string.due_upcoming
    DueStatus.UNKNOWN -> R.string.due_unknown
}

/** The meter's own label, or the name of its unit. */
@Composable
private fun StaleMeter.meterName(): String = meter.label ?: stringResource(
    when (meter.unit) {
        // Used only when the meter has no label of its own; as with the headings, each MeterUnit
        // needs a string here.
        MeterUnit.HOURS -> R.string.meter_unit_hours
        MeterUnit.KILOMETRES -> R.string.meter_unit_km
        MeterUnit.MILES -> R.string.meter_unit_mi
    },
)

/** When the meter was last read, or that it never was. */
@Composable
private fun StaleMeter.lastRead(): String =
    lastReadingAt?.let { stringResource(R.string.due_stale_row, it.toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()) }
        ?: stringResource(R.string.due_stale_never)
