package au.solraro.assetlog.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.LocationInput

/**
 * Rename a location: write the new name (keeping every other field). Once the
 * write lands, editing stops and, if the saved path differs from the old name,
 * [onRenamed] gets the new path; a failed write calls [onError].
 */
internal suspend fun saveLocation(
    name: String,
    onRenamed: (String) -> Unit,
    onError: () -> Unit,
    store: AssetlogStore,
    input: LocationInput,
    newName: String,
    onChanged: () -> Unit,
    failedState: MutableState<Boolean>,
    localState: MutableIntState,
    editingState: MutableState<Boolean>,
): Unit {
    // This starts as the old name, so if the write block never assigns it, the comparison below
    // sees no change and onRenamed is skipped.
    var savedPath = name
    val ok = writeLocation(onChanged, failedState, localState) {
        // The record is looked up by the old name while the copy carries the new one.
        savedPath = store.locations.save(
            name,
            input.copy(name = newName),
        ).path
    }

    if (ok) {
        editingState.value = false
        // This only fires when the store's returned path differs from the old name.
        if (savedPath != name) {
            onRenamed(
                savedPath,
            )
        }
    } else {
        onError()
    }
}
