package au.solraro.assetlog.android

import android.util.Log
import androidx.compose.runtime.MutableState
import au.solraro.assetlog.data.OutcomeKind
import au.solraro.assetlog.data.ServiceOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The outcome of a servicing write that went through. */
val DONE = ServiceOutcome(OutcomeKind.DONE, null)

/**
 * Runs a servicing write on the IO dispatcher. A refused input (the store's `require` messages)
 * fails with its message; any other error is logged and fails without one.
 */
suspend fun serviceWrite(block: () -> ServiceOutcome): ServiceOutcome = withContext(Dispatchers.IO) {
    runCatching(block).getOrElse { e ->
        Log.e("assetlog", "Could not save servicing", e)
        ServiceOutcome(OutcomeKind.FAILED, (e as? IllegalArgumentException)?.message)
    }
}

/** Closes the open dialog, and reports a change when [refresh] is set. */
internal fun closeAndRefresh(onChanged: () -> Unit, dialog: MutableState<ServiceDialog?>, refresh: Boolean) {
    dialog.value = null
    if (refresh) onChanged()
}
