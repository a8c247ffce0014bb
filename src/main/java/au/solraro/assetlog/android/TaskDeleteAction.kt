package au.solraro.assetlog.android

import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.OutcomeKind

/** Deletes the task, then hands `true`. */
suspend fun taskDeleteAction(onDone: (Boolean) -> Unit, store: AssetlogStore, taskId: String) {
    val result = serviceWrite {
        store.servicing.deleteTask(taskId)
        DONE
    }
    // A failed delete hands nothing, so the task dialog stays open.
    if (result.kind == OutcomeKind.DONE) onDone(true)
}
