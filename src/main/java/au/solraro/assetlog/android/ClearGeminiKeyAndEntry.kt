/*
 * Clears the saved own key on the IO dispatcher, then blanks the entry and bumps the revision
 * counter.
 */
package au.solraro.assetlog.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clear the saved own key and blank the field. */
internal suspend fun clearGeminiKeyAndEntry(
    keys: GeminiKeyStore,
    entry: MutableState<String>,
    keyRevision: MutableIntState,
) {
    // If clear throws, the error propagates here, so the entry and revision stay unchanged.
    withContext(Dispatchers.IO) { keys.clear() }
    entry.value = ""
    keyRevision.intValue = keyRevision.intValue + 1
}
