/*
 * Deletes a named location from the store through writeLocation and, only when that call returns
 * true, leaves edit mode and navigates back.
 */
package au.solraro.assetlog.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import au.solraro.assetlog.data.AssetlogStore

/**
 * Remove a location; once the write lands, stop editing and go back.
 */
internal suspend fun removeLocation(
    onBack: () -> Unit,
    store: AssetlogStore,
    name: String,
    onChanged: () -> Unit,
    failedState: MutableState<Boolean>,
    localState: MutableIntState,
    editingState: MutableState<Boolean>,
) {
    // A false result leaves editing on and the screen in place.
    if (writeLocation(onChanged, failedState, localState) {
            store.locations.remove(name)
        }
    ) {
        editingState.value = false
        onBack()
    }
}
