package au.solraro.assetlog.android

import au.solraro.assetlog.data.ComponentRow
import au.solraro.assetlog.data.HistoryRow
import au.solraro.assetlog.data.MeterRow
import au.solraro.assetlog.data.ReadingRow
import au.solraro.assetlog.data.TaskRow

/**
 * The dialogs of the service screen, held in a single state field so only one is open at a time.
 */
internal sealed interface ServiceDialog {

    /** the dialog for one task; [taskId] may be null */
    data class Task(val taskId: String?) : ServiceDialog

    /** the pages of one history record */
    data class Pages(val row: HistoryRow) : ServiceDialog

    /** one component; [row] may be null */
    data class Component(val row: ComponentRow?) : ServiceDialog

    /** add a meter */
    data object AddMeter : ServiceDialog

    /** remove [meter] */
    data class RemoveMeter(val meter: MeterRow) : ServiceDialog

    /** remove the record with [recordId] */
    data class RemoveRecord(val recordId: String) : ServiceDialog

    /** log a service event */
    data object LogService : ServiceDialog

    /** enter a reading for [meter] */
    data class Reading(val meter: MeterRow) : ServiceDialog

    /** edit one of [meter]'s readings */
    data class EditReading(val meter: MeterRow, val reading: ReadingRow) : ServiceDialog

    /** the reading history of [meter] */
    data class History(val meter: MeterRow) : ServiceDialog

    /** complete a task */
    data class Complete(val row: TaskRow) : ServiceDialog
}
