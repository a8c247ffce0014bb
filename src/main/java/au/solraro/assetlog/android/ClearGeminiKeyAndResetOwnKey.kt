package au.solraro.assetlog.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clear the saved own key, turn the own-key toggle off, and mark the state dirty. */
internal suspend fun clearGeminiKeyAndResetOwnKey(
    keys: GeminiKeyStore,
    ownKeyDelegate: MutableState<Boolean>,
    revisionDelegate: MutableIntState,
) {
    // If clearing throws, the toggle and counter keep their values.
    withContext(Dispatchers.IO) { keys.clear() }
    ownKeyDelegate.value = false
    // Bumped even if the toggle was already off.
    revisionDelegate.intValue = revisionDelegate.intValue + 1
}
