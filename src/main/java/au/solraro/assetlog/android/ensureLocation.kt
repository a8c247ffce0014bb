/*
 * Ensures a named location exists by running store.locations.ensure through writeLocation with the
 * caller's callback and state holders.
 */
package au.solraro.assetlog.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import au.solraro.assetlog.data.AssetlogStore

/**
 * Ensure a location exists.
 */
internal suspend fun ensureLocation(
    store: AssetlogStore,
    name: String,
    onChanged: () -> Unit,
    failedState: MutableState<Boolean>,
    localState: MutableIntState,
): Unit {
    // The Boolean that writeLocation returns is ignored here.
    writeLocation(onChanged, failedState, localState) {
        store.locations.ensure(name)
    }
}
