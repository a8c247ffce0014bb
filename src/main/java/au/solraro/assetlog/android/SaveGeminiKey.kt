package au.solraro.assetlog.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Save the entered own key; on success blank the field. Failure keeps the entry and sets the failed flag. */
internal suspend fun saveGeminiKey(
    keys: GeminiKeyStore,
    entry: MutableState<String>,
    keyFailed: MutableState<Boolean>,
    keyRevision: MutableIntState,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching { keys.set(entry.value) }
    }
    // The flag is rewritten on every call, so a later success clears an earlier failure.
    keyFailed.value = result.isFailure
    if (result.isSuccess) entry.value = ""
    // The counter is bumped on success and failure alike.
    keyRevision.intValue = keyRevision.intValue + 1
}
