/*
 * Bundles the fifteen inputs of a task-completion save into one object that implements () -> Unit,
 * so it fits any no-argument callback slot. Construction only stores references, and nothing runs
 * until invoke forwards them all to completeDialogSave.
 */
package au.solraro.assetlog.android

import androidx.compose.runtime.MutableState
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.PageScan
import au.solraro.assetlog.data.TaskRow
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

// The dialog's save action, as a named class.
class CompleteDialogSaveAction(private val badAmount: String,
        private val scope: CoroutineScope,
        private val costState: MutableState<String>,
        private val errorState: MutableState<String>,
        private val readingState: MutableState<String>,
        private val busyState: MutableState<Boolean>,
        private val onDone: (Boolean) -> Unit,
        private val generic: String,
        private val store: AssetlogStore,
        private val row: TaskRow,
        private val doneOnState: MutableState<LocalDate>,
        private val confirmingState: MutableState<Boolean>,
        private val byState: MutableState<String>,
        private val notesState: MutableState<String>,
        private val pagesState: MutableState<List<PageScan>>) : () -> Unit {
    /**
     * Passes the MutableState holders themselves, so each call sees what the dialog last wrote
     * rather than values taken at construction.
     */
    override fun invoke() {
        // Arguments are positional in constructor order. badAmount and generic are both String, so
        // swapping them would still compile.
        completeDialogSave(badAmount, scope, costState, errorState, readingState, busyState, onDone, generic, store,
        row, doneOnState, confirmingState, byState, notesState, pagesState)
    }
}
