/*
 * Wraps the twelve inputs of a component save as a callable () -> Unit, so a callback can hold one
 * object. invoke forwards them unchanged to componentDialogSave.
 */
package au.solraro.assetlog.android

import androidx.compose.runtime.MutableState
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Component
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

// The save action for the component dialog, as a named class.
class ComponentDialogSaveAction(private val scope: CoroutineScope,
        private val busyState: MutableState<Boolean>,
        private val onDone: (Boolean) -> Unit,
        private val generic: String,
        private val store: AssetlogStore,
        private val assetId: String,
        private val component: Component?,
        private val nameState: MutableState<String>,
        private val partState: MutableState<String>,
        private val installedState: MutableState<LocalDate?>,
        private val notesState: MutableState<String>,
        private val errorState: MutableState<String>) : () -> Unit {
    /**
     * A null component and a null installed date are passed through as they are, and this class
     * checks neither.
     */
    override fun invoke() {
        componentDialogSave(scope, busyState, onDone, generic, store, assetId, component, nameState, partState,
            installedState, notesState, errorState)
    }
}
