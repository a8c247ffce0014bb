/*
 * Shows one asset's servicing as a single scrolling list with four sections: the task schedule,
 * components, meters and service history. Every action routes to a dialog, and only one dialog can
 * be open at a time. The data is loaded off the main thread each time assetId or revision changes,
 * so a save only appears on screen once onChanged has led to a new revision. Most dialogs report
 * back through close, which clears the dialog and, after a save, also calls onChanged and plans
 * the reminders again. The dialogs are drawn after the Scaffold, and only once a load has
 * succeeded.
 */
package au.solraro.assetlog.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.ComponentRow
import au.solraro.assetlog.data.HistoryRow
import au.solraro.assetlog.data.MeterRow
import au.solraro.assetlog.data.MeterType
import au.solraro.assetlog.data.MeterUnit
import au.solraro.assetlog.data.ServiceText
import au.solraro.assetlog.data.TaskRow
import au.solraro.assetlog.scheduling.DueStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * An asset's servicing: its schedule of tasks, its components, its meters and readings, and the
 * history of work done with the scanned pages of each record. Only one dialog is open at a time.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServicingScreen(
    store: AssetlogStore,
    assetId: String,
    assetName: String,
    revision: Int,
    onChanged: () -> Unit,
    onBack: () -> Unit,
) {
    // This scope is tied to the composition, so the unit changes and record removals launched from
    // it are cancelled if the screen leaves.
    val scope = rememberCoroutineScope()
    // The state object itself is kept, not a delegated var, because closeAndRefresh and
    // removeRecord take the MutableState and set it to null. A null value means no dialog is open.
    val dialog = remember { mutableStateOf<ServiceDialog?>(null) }
    // This is null until the first load succeeds. While it is null, the list shows at most the
    // error line, and no dialog is drawn.
    var data by remember { mutableStateOf<ServicingData?>(null) }
    // This is true when the latest load returned null, and the next successful load sets it back
    // to false.
    var failed by remember { mutableStateOf(false) }
    // Reloads after every change; the last good data stays on screen if a reload fails.
    LaunchedEffect(assetId, revision) {
        // A null result from loadServicingData is treated as a failed load.
        val loaded = withContext(Dispatchers.IO) { loadServicingData(store, assetId) }
        failed = loaded == null
        if (loaded != null) data = loaded
    }
    // The context is captured here during composition because the close lambda runs later from a
    // click, where a composition local cannot be read.
    val context = LocalContext.current
    // A change can move due dates, so the task reminders are planned again.
    val close: (Boolean) -> Unit = { refresh ->
        closeAndRefresh(onChanged, dialog, refresh)
        if (refresh) Reminders.schedule(context)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(stringResource(R.string.servicing_title))
                        Text(assetName, style = MaterialTheme.typography.bodySmall)
                    }
                },
                navigationIcon = { BackButton(onBack) },
            )
        },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // The error line goes above everything else whenever the last load failed, whether or
            // not older data is still shown below it.
            if (failed) item {
                Text(
                    stringResource(R.string.error_generic),
                    Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Until a load succeeds, none of the sections below are built.
            val loaded = data ?: return@LazyColumn

            // Task(null) opens the task dialog for a new task, while each task row passes its own
            // id to edit that task.
            item { SectionHeader(stringResource(R.string.section_schedule), stringResource(R.string.task_add)) { dialog.value = ServiceDialog.Task(null) } }
            if (loaded.tasks.isEmpty()) item { Padded { Hint(stringResource(R.string.schedule_empty)) } }
            // Each key carries a section prefix, so a task, a component, a meter and a record that
            // share an id still get distinct keys; LazyColumn needs every key in the list to be
            // unique.
            items(loaded.tasks, key = { "task " + it.task.id }) { row ->
                TaskItem(row, { dialog.value = ServiceDialog.Task(row.task.id) }, { dialog.value = ServiceDialog.Complete(row) })
            }

            // Component(null) means adding a new component. A row passes its ComponentRow, and the
            // dialog receives open.row?.component.
            item { SectionHeader(stringResource(R.string.section_components), stringResource(R.string.component_add)) { dialog.value = ServiceDialog.Component(null) } }
            if (loaded.components.isEmpty()) item { Padded { Hint(stringResource(R.string.components_empty)) } }
            items(loaded.components, key = { "component " + it.component.id }) { row ->
                ComponentItem(row) { dialog.value = ServiceDialog.Component(row) }
            }

            // When addableMeterUnits is empty, takeIf yields null, and SectionHeader then draws no
            // add button.
            item {
                // Each meter type is kept once per asset, so adding stops when both are there.
                SectionHeader(
                    stringResource(R.string.section_meters),
                    stringResource(R.string.meter_add).takeIf { loaded.addableMeterUnits.isNotEmpty() },
                ) { dialog.value = ServiceDialog.AddMeter }
            }
            if (loaded.meters.isEmpty()) item { Padded { Hint(stringResource(R.string.meters_empty)) } }
            // Changing the unit saves straight away with no dialog, so changeMeterUnit is given
            // onChanged rather than close.
            items(loaded.meters, key = { "meter " + it.meter.id }) { row ->
                MeterItem(
                    row,
                    onLog = { dialog.value = ServiceDialog.Reading(row) },
                    onHistory = { dialog.value = ServiceDialog.History(row) },
                    onUnit = { unit -> scope.launch { changeMeterUnit(store, row, unit, onChanged) } },
                    onRemove = { dialog.value = ServiceDialog.RemoveMeter(row) },
                )
            }

            // LogService carries no data of its own; its dialog is given the current tasks,
            // components and meters when it is drawn below.
            item { SectionHeader(stringResource(R.string.section_history), stringResource(R.string.history_log)) { dialog.value = ServiceDialog.LogService } }
            // With no records, the empty hint shows; otherwise a hint explains that tapping a
            // record opens its pages.
            if (loaded.history.isEmpty()) {
                item { Padded { Hint(stringResource(R.string.history_empty)) } }
            } else {
                item { Padded { Hint(stringResource(R.string.history_tap_hint)) } }
            }
            items(loaded.history, key = { "record " + it.record.id }) { row ->
                HistoryItem(row, { dialog.value = ServiceDialog.Pages(row) }, { dialog.value = ServiceDialog.RemoveRecord(row.record.id) })
            }
        }
    }

    // Every dialog needs the loaded lists, so none is drawn before the first successful load.
    val loaded = data ?: return
    // Most cases pass close: close(false) only dismisses, while close(true) also calls onChanged
    // and plans the reminders again.
    when (val open = dialog.value) {
        null -> Unit
        is ServiceDialog.Task -> TaskDialog(store, assetId, open.taskId, loaded.components, loaded.addableMeterUnits, close)
        is ServiceDialog.Complete -> CompleteDialog(store, open.row, loaded.meters.firstOrNull { it.meter.id == open.row.meterId }, close)
        // A logged service goes through the same close, so it also plans the reminders again after
        // a save.
        ServiceDialog.LogService -> LogServiceDialog(store, assetId, loaded.tasks, loaded.components, loaded.meters, close)
        is ServiceDialog.Pages -> RecordPagesDialog(store, open.row, revision, onChanged) { dialog.value = null }
        is ServiceDialog.RemoveRecord -> ConfirmDialog(
            stringResource(R.string.history_remove_title),
            stringResource(R.string.history_remove_body),
            stringResource(R.string.remove),
            onConfirm = { scope.launch { removeRecord(store, open, onChanged, dialog) } },
            onDismiss = { close(false) },
        )
        is ServiceDialog.Component -> ComponentDialog(store, assetId, open.row?.component, close)
        // The dialog is given only the units that can still be added, which is the same list that
        // decides whether the add button shows.
        ServiceDialog.AddMeter -> AddMeterDialog(store, assetId, loaded.addableMeterUnits, close)
        is ServiceDialog.RemoveMeter -> RemoveMeterDialog(store, open.meter, close)
        is ServiceDialog.Reading -> ReadingDialog(store, open.meter, close)
        is ServiceDialog.History -> MeterHistoryDialog(store, open.meter, revision, { dialog.value = ServiceDialog.EditReading(open.meter, it) }) { close(false) }
        // Back to the meter's history, which reloads when a change bumps the revision.
        is ServiceDialog.EditReading -> EditReadingDialog(store, open.reading) { refresh ->
            dialog.value = ServiceDialog.History(open.meter)
            // Only onChanged is called here. The reminders are not planned again, and the dialog
            // stays on the meter's history rather than closing.
            if (refresh) onChanged()
        }
    }
}

/** A section title with its add action, if any. */
@Composable
private fun SectionHeader(title: String, action: String?, onAction: () -> Unit) {
    // Each section begins with a divider, the first one included.
    HorizontalDivider()
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SectionLabel(title)
        if (action != null) TextButton(onClick = onAction) { Text(action) }
    }
}

/**
 * This keeps the empty and tap hints at the same 16dp inset as the section titles.
 */
@Composable
private fun Padded(content: @Composable () -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) { content() }
}

/** A task with when it is due; tapping edits it, "done" completes it. */
@Composable
private fun TaskItem(row: TaskRow, onEdit: () -> Unit, onDone: () -> Unit) {
    val dueColour = when (row.status) {
        DueStatus.OVERDUE -> MaterialTheme.colorScheme.error
        DueStatus.DUE_SOON -> MaterialTheme.colorScheme.tertiary
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The value is copied to a local so the null check below also covers the value used inside the
    // overline lambda.
    val component = row.componentName
    // Passing null for the overline slot leaves that line out, so a task with no component is
    // shorter.
    ListItem(
        headlineContent = { Text(row.task.title) },
        overlineContent = if (component == null) null else { { Text(component) } },
        supportingContent = {
            Column {
                Text(row.dueText, color = dueColour)
                Text(row.scheduleText)
            }
        },
        trailingContent = { TextButton(onClick = onDone) { Text(stringResource(R.string.task_done)) } },
        modifier = Modifier.clickable(onClickLabel = stringResource(R.string.task_edit), onClick = onEdit),
    )
}

@Composable
private fun ComponentItem(row: ComponentRow, onEdit: () -> Unit) {
    val component = row.component
    ListItem(
        headlineContent = { Text(component.name) },
        supportingContent = {
            Column {
                component.partNumber?.let { Text(it) }
                component.installedOn?.let { Text(stringResource(R.string.component_installed) + ": " + ServiceText.date(it)) }
                // next is copied to a local so it is smart-cast to non-null in the else branch.
                val next = row.nextDue
                // When a task is next due, the line shows the task count and that task's title and
                // due text, joined by a dot.
                Text(
                    if (next == null) stringResource(R.string.component_no_tasks)
                    else stringResource(R.string.component_tasks, row.taskCount, next.task.title + " · " + next.dueText),
                )
            }
        },
        modifier = Modifier.clickable(onClickLabel = stringResource(R.string.component_edit), onClick = onEdit),
    )
}

/** A meter with its latest reading and what can be done with it. */
@Composable
private fun MeterItem(
    row: MeterRow,
    onLog: () -> Unit,
    onHistory: () -> Unit,
    onUnit: (MeterUnit) -> Unit,
    onRemove: () -> Unit,
) {
    ListItem(
        headlineContent = { Text(row.name) },
        supportingContent = {
            Column {
                // latestOnIso is parsed as a kotlinx.datetime date for ServiceText.date. The plain
                // latestText is shown when either the value or the date is missing.
                val on = row.latestOnIso
                Text(
                    if (row.latestValue == null || on == null) row.latestText
                    else stringResource(R.string.meter_latest_on, row.latestText, ServiceText.date(kotlinx.datetime.LocalDate.parse(on))),
                )
                Row {
                    TextButton(onClick = onLog) { Text(stringResource(R.string.meter_log)) }
                    TextButton(onClick = onHistory) { Text(stringResource(R.string.meter_history)) }
                }
                Row {
                    // A distance meter can be switched between kilometres and miles.
                    if (row.meter.type == MeterType.DISTANCE) {
                        // The button offers kilometres when the meter is in miles, and miles
                        // otherwise.
                        val other = if (row.meter.unit == MeterUnit.MILES) MeterUnit.KILOMETRES else MeterUnit.MILES
                        TextButton(onClick = { onUnit(other) }) { Text(stringResource(R.string.meter_use_unit, unitLabel(other))) }
                    }
                    // Removing a meter opens RemoveMeterDialog rather than acting at once.
                    TextButton(onClick = onRemove) { Text(stringResource(R.string.meter_remove)) }
                }
            }
        },
    )
}

/** A service record; tapping shows its pages. */
@Composable
private fun HistoryItem(row: HistoryRow, onPages: () -> Unit, onRemove: () -> Unit) {
    val record = row.record
    ListItem(
        overlineContent = { Text(ServiceText.date(record.completedOn)) },
        headlineContent = { Text(record.title) },
        supportingContent = {
            Column {
                // listOfNotNull drops whichever of the component, reading and cost the record
                // lacks, so only the present lines are drawn.
                listOfNotNull(row.componentName, row.readingText, row.costText).forEach { Text(it) }
                record.performedBy?.let { Text(stringResource(R.string.history_by, it)) }
                record.notes?.let { Text(it) }
                // The count is passed twice: once to choose the plural form and once as the format
                // argument.
                if (row.pageCount > 0) Text(pluralStringResource(R.plurals.pages_count, row.pageCount, row.pageCount))
            }
        },
        trailingContent = { TextButton(onClick = onRemove) { Text(stringResource(R.string.remove)) } },
        modifier = Modifier.clickable(onClickLabel = stringResource(R.string.pages_title), onClick = onPages),
    )
}

/** The name of a meter unit. */
@Composable
internal fun unitLabel(unit: MeterUnit): String = stringResource(
    when (unit) {
        // The when is an expression over the enum, so it must cover every MeterUnit; a new unit
        // will not compile until it is given a label here.
        MeterUnit.HOURS -> R.string.meter_unit_hours
        MeterUnit.KILOMETRES -> R.string.meter_unit_km
        MeterUnit.MILES -> R.string.meter_unit_mi
    },
)

/** Asks before something is removed. */
@Composable
internal fun ConfirmDialog(title: String, body: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Tapping outside the dialog or pressing back calls onDismiss, the same as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(body) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
