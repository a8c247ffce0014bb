package au.solraro.assetlog.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import au.solraro.assetlog.data.AssetlogStore

/**
 * Ensure the child location exists and, once the write lands, put its name
 * into [innerState].
 */
internal suspend fun ensureInnerLocation(
    child: String,
    store: AssetlogStore,
    onChanged: () -> Unit,
    failedState: MutableState<Boolean>,
    localState: MutableIntState,
    innerState: MutableState<String?>,
): Unit {
    if (writeLocation(onChanged, failedState, localState) {
            store.locations.ensure(child)
        }
    ) {
        // This is set only after a successful write, so innerState never names a child whose
        // ensure failed.
        innerState.value = child
    }
}
