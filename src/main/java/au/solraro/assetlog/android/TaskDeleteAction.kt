package au.solraro.assetlog.android

import au.solraro.assetlog.data.AssetlogStore

/** Deletes the task, then hands `true`. */
suspend fun taskDeleteAction(onDone: (Boolean) -> Unit, store: AssetlogStore, taskId: String) {
    serviceWrite {
        store.servicing.deleteTask(taskId)
        DONE
    }
    // Runs once serviceWrite returns, whatever outcome it reports, so it always hands true.
    onDone(true)
}
