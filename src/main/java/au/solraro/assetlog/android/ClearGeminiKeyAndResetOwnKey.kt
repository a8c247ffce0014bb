package au.solraro.assetlog.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clear the saved own key, turn the own-key toggle off, and mark the state dirty. */
internal suspend fun clearGeminiKeyAndResetOwnKey(
    keys: GeminiKeyStore,
    ownKey: MutableState<Boolean>,
    keyRevision: MutableIntState,
) {
    // If clearing throws, the toggle and counter keep their values.
    withContext(Dispatchers.IO) { keys.clear() }
    ownKey.value = false
    // Bumped even if the toggle was already off.
    keyRevision.intValue = keyRevision.intValue + 1
}
