/*
 * Bundles the eighteen inputs for logging a service against an asset as a () -> Unit, so a
 * callback can keep one object. invoke forwards them unchanged to logServiceSave.
 */
package au.solraro.assetlog.android

import androidx.compose.runtime.MutableState
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.PageScan
import au.solraro.assetlog.data.TaskRow
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

// The save action, as a named class.
class LogServiceSaveAction(private val badAmount: String,
        private val scope: CoroutineScope,
        private val costState: MutableState<String>,
        private val errorState: MutableState<String>,
        private val taskState: MutableState<TaskRow?>,
        private val readingState: MutableState<String>,
        private val busyState: MutableState<Boolean>,
        private val onDone: (Boolean) -> Unit,
        private val generic: String,
        private val store: AssetlogStore,
        private val assetId: String,
        private val doneOnState: MutableState<LocalDate>,
        private val confirmingState: MutableState<Boolean>,
        private val byState: MutableState<String>,
        private val notesState: MutableState<String>,
        private val pagesState: MutableState<List<PageScan>>,
        private val titleState: MutableState<String>,
        private val componentIdState: MutableState<String>) : () -> Unit {
    /**
     * CompleteDialogSaveAction fixes one TaskRow at construction, but this class reads the task
     * from taskState, which may hold null. It also adds title and component-id holders.
     */
    override fun invoke() {
        // The call is positional in constructor order, and badAmount and generic are both String,
        // so reordering either side must be matched on the other.
        logServiceSave(badAmount, scope, costState, errorState, taskState, readingState, busyState, onDone, generic,
        store, assetId, doneOnState, confirmingState, byState, notesState, pagesState, titleState, componentIdState)
    }
}
