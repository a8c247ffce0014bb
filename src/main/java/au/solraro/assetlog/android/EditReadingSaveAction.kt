/*
 * Holds the inputs for saving an edited reading and acts as a () -> Unit. Each invoke calls
 * editReadingSave with them in constructor order.
 */
package au.solraro.assetlog.android

import androidx.compose.runtime.MutableState
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.ReadingRow
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

// The save action, as a named class.
class EditReadingSaveAction(private val generic: String,
        private val scope: CoroutineScope,
        private val valueState: MutableState<String>,
        private val errorState: MutableState<String>,
        private val busyState: MutableState<Boolean>,
        private val onDone: (Boolean) -> Unit,
        private val store: AssetlogStore,
        private val reading: ReadingRow,
        private val takenOnState: MutableState<LocalDate>,
        private val confirmingState: MutableState<Boolean>) : () -> Unit {
    /**
     * The value, date and confirming flag are passed as holders, so every call gives
     * editReadingSave their current contents rather than values from construction.
     */
    override fun invoke() {
        editReadingSave(generic, scope, valueState, errorState, busyState, onDone, store, reading, takenOnState,
        confirmingState)
    }
}
