/*
 * Captures what deleting a reading needs and exposes it as a no-argument callback whose invoke
 * hands everything to editReadingDelete.
 */
package au.solraro.assetlog.android

import androidx.compose.runtime.MutableState
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.ReadingRow
import kotlinx.coroutines.CoroutineScope

// The delete action, as a named class.
class EditReadingDeleteAction(private val scope: CoroutineScope,
        private val busyState: MutableState<Boolean>,
        private val generic: String,
        private val onDone: (Boolean) -> Unit,
        private val store: AssetlogStore,
        private val reading: ReadingRow,
        private val errorState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // Here generic comes before onDone, unlike the save actions, and this call matches this
        // constructor's order.
        editReadingDelete(scope, busyState, generic, onDone, store, reading, errorState)
    }
}
